/*
 * Config tab "manage-fields" whose configure delegates to the inherited ReadonlyAwareAction
 * execute, so any read-only handling there also applies here.
 */
package ch.ixdenor.confluence.plugins.congrats.actions;

import ch.ixdenor.confluence.commons.actions.read.only.mode.ReadonlyAwareAction;
import ch.ixdenor.confluence.plugins.congrats.manager.CongratsManager;

public class FieldAction extends ReadonlyAwareAction implements TabSafe {

  private CongratsManager congratsManager;

  public String configure() throws Exception {
    return super.execute();
  }

  @Override
  public String getTabLinkId() {
    return "manage-fields";
  }

  public CongratsManager getCongratsManager() {
    return congratsManager;
  }

  public void setCongratsManager(CongratsManager congratsManager) {
    this.congratsManager = congratsManager;
  }

}
