package ch.ixdenor.confluence.plugins.congrats.actions;

/**
 * Implemented by the actions providing a tab of the Congrats plugin config page.
 *
 */
public interface TabSafe {

  /**
   * @return the link id of the tab
   */
  public String getTabLinkId();

}
