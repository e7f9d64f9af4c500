/*
 * Profile action that stops with the "readonly" result while the access mode is read-only, and
 * otherwise runs the inherited profile action. The Congrats manager and the access-mode service
 * arrive through setters.
 */
package ch.ixdenor.confluence.plugins.congrats.actions;

import ch.ixdenor.confluence.plugins.congrats.manager.CongratsManager;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;

@SuppressWarnings("deprecation")
public class EditMyCongratsFieldAction extends AbstractUserProfileAction {

  private static final long serialVersionUID = -7426110038248927013L;

  private static final String READONLY = "readonly";

  private CongratsManager congratsManager;

  private AccessModeCompatService accessModeCompatService;

  @Override
  public String execute() throws Exception {
    // The access-mode service must be set before execute, since it is read first.
    if (accessModeCompatService.isReadOnlyAccessModeEnabled()) {
      return READONLY;
    }
    return super.execute();
  }

  public CongratsManager getCongratsManager() {
    return congratsManager;
  }

  public void setCongratsManager(CongratsManager congratsManager) {
    this.congratsManager = congratsManager;
  }

  public void setAccessModeCompatService(AccessModeCompatService accessModeCompatService) {
    this.accessModeCompatService = accessModeCompatService;
  }

}
