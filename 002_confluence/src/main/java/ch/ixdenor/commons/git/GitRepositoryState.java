package ch.ixdenor.commons.git;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The git state the build recorded (branch, commit id, build time...), read through get().
 */
public class GitRepositoryState extends Properties {

  /**
   * Loads "&lt;git properties name&gt;.git.properties" through the class loader of the given class.
   */
  public static GitRepositoryState getGitRepositoryState(Class<?> clazz, GitFilenameAware filenameAware) throws IOException {
    String resource = filenameAware.getGitPropertiesName() + ".git.properties";
    GitRepositoryState state = new GitRepositoryState();
    try (InputStream in = clazz.getClassLoader().getResourceAsStream(resource)) {
      if (in == null) {
        throw new FileNotFoundException(resource);
      }
      state.load(in);
    }
    return state;
  }
}
