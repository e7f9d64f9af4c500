package ch.ixdenor.commons.git;

/**
 * Names the git properties resource that the build writes for an add-on.
 */
public interface GitFilenameAware {

  /**
   * @return the name the git properties resource is named after
   */
  String getGitPropertiesName();
}
