/*
 * Maps placeholder names to app metadata values, with getters for the common keys. Each key
 * constant is also the middle of a resource placeholder, as in "__bvAppName__".
 */
package ch.ixdenor.confluence.resources.transform;

import java.util.HashMap;

public class ResourceContext extends HashMap<String, String> {

  public final static String APP_KEY = "AppKey";
  public final static String APP_VERSION = "AppVersion";
  public final static String APP_ARTIFACTID = "AppArtifactId";
  public final static String APP_NAME = "AppName";
  public final static String APP_ARTIFACTID_CLEANED = "AppArtifactIdCleaned";
  public final static String REQUIREJS = "RequireJS";
  /**
   * The RequireJS and SOY entries have no getter and are read through the map itself.
   */
  public final static String SOY_NAMESPACE = "SOY";

  /**
   * This getter and the others below return null when the key was never put.
   */
  public String getAppKey() {
    return get(APP_KEY);
  }

  public String getAppArtifactId() {
    return get(APP_ARTIFACTID);
  }

  public String getAppName() {
    return get(APP_NAME);
  }

  public String getAppArtifactIdCleaned() {
    return get(APP_ARTIFACTID_CLEANED);
  }

  public String getAppVersion() {
    return get(APP_VERSION);
  }
}
