package ch.ixdenor.confluence.plugins.congrats.manager;

import ch.ixdenor.commons.git.GitFilenameAware;
import ch.ixdenor.commons.git.GitRepositoryState;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The Congrats manager.
 * 
 * 
 */
public class CongratsManager implements GitFilenameAware {

  /** The logger. */
  private final Logger logger = Logger.getLogger(this.getClass());

  /** The git repository state. */
  private GitRepositoryState gitRepositoryState;

  /**
   * {@inheritDoc}
   */
  @Override
  public String getGitPropertiesName() {
    // This name is used to locate the git properties resource.
    return "ch.ixdenor.confluence.plugins.congrats";
  }

  /**
   * Gets the git repository state.
   * 
   * @return the git repository state
   */
  public GitRepositoryState getGitRepositoryState() {
    // Loaded lazily on first call. On IOException the state stays null, is logged at debug only,
    // and loading is tried again on the next call.
    if (gitRepositoryState == null) {
      try {
        gitRepositoryState = GitRepositoryState.getGitRepositoryState(CongratsManager.class, this);
      } catch (IOException ex) {
        logger.debug(ex.getMessage());
      }
    }
    return gitRepositoryState;
  }

}
