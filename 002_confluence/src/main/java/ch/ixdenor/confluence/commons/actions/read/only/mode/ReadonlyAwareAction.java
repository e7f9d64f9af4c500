/*
 * Subclasses get a check on each call of execute: the access mode service is asked first, and only
 * while read-only mode is off does the base action run and pick the result name.
 */
package ch.ixdenor.confluence.commons.actions.read.only.mode;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.core.ConfluenceActionSupport;

/**
 * An action that answers "readonly" instead of running while the wiki is in read-only mode.
 */
public class ReadonlyAwareAction extends ConfluenceActionSupport {

  private static final String READONLY = "readonly";

  private AccessModeCompatService accessModeCompatService;

  @Override
  public String execute() throws Exception {
    if (accessModeCompatService.isReadOnlyAccessModeEnabled()) {
      return READONLY;
    }
    return super.execute();
  }

  /**
   * Injected by setter; execute reads it on every call, so it must be set before the first call.
   */
  public void setAccessModeCompatService(AccessModeCompatService accessModeCompatService) {
    this.accessModeCompatService = accessModeCompatService;
  }
}
