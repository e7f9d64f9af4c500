package ch.ixdenor.confluence.plugins.congrats.actions;

import ch.ixdenor.confluence.plugins.congrats.manager.CongratsManager;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

/**
 * presents the field-synchronization tab-pane, all subclasses provide and describe synchronization
 * from other plugins where the tab-pane is used accordingly
 *
 */
public abstract class AbstractFieldSyncAction extends ConfluenceActionSupport implements TabSafe {

  /**
   * Injected through the setter and stays null until then. It is transient, so it is not kept with
   * the serialized action.
   */
  private transient CongratsManager congratsManager;

  /**
   * Returns SUCCESS without any check so the tab always renders. Readiness is reported through
   * isSyncReady() and the HTML getters.
   */
  public String configure() {
    return SUCCESS;
  }

  /**
   * @return an identifier of the synchronization this tab-pane provides
   */
  public abstract String getSyncIdentifier();

  /**
   * Verifies if the synchronization is ready.
   *
   * @return {@code true} if plugins required for synchronization are present
   * 
   */
  public abstract boolean isSyncReady();

  /**
   * Retrieves detailed information for synchronization in HTML format.
   *
   * @return detailed information for synchronization in HTML format
   * 
   */
  @HtmlSafe
  public abstract String getInfoText();

  /**
   * @return HTML describing missing plugins for synchronization to succeed.
   * 
   */
  @HtmlSafe
  public abstract String getMissingRequirementsHtml();

  public CongratsManager getCongratsManager() {
    return congratsManager;
  }

  public void setCongratsManager(CongratsManager congratsManager) {
    this.congratsManager = congratsManager;
  }

}
