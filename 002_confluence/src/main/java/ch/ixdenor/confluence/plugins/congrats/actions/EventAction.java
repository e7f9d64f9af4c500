/*
 * Config tab action whose configure only returns SUCCESS; its tab id "manage-events" marks which
 * tab it provides.
 */
package ch.ixdenor.confluence.plugins.congrats.actions;

import ch.ixdenor.confluence.plugins.congrats.manager.CongratsManager;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class EventAction extends ConfluenceActionSupport implements TabSafe {

  private CongratsManager congratsManager;

  public String configure() {
    return SUCCESS;
  }

  @Override
  public String getTabLinkId() {
    return "manage-events";
  }

  public CongratsManager getCongratsManager() {
    return congratsManager;
  }

  public void setCongratsManager(CongratsManager congratsManager) {
    this.congratsManager = congratsManager;
  }

}
