/*
 * Sync tab for the "upc" identifier. Readiness depends on whether a specific user-profile plugin
 * is enabled. The info and missing-requirement texts come from i18n keys, and the latter is
 * wrapped as an info block by StorageFormatUtils.
 */
package ch.ixdenor.confluence.plugins.congrats.actions;

import ch.ixdenor.confluence.commons.StorageFormatUtils;

import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.message.I18nResolver;

/**
 * provides the field-synchronization of {@code UPC} user-profile with the Congrats-plugin
 *
 */
public class UpcFieldSyncAction extends AbstractFieldSyncAction {

  private transient I18nResolver i18nResolver;

  private transient XhtmlContent xhtmlContent;

  @Override
  public String getSyncIdentifier() {
    return "upc";
  }

  @Override
  public String getTabLinkId() {
    return "upc-sync-button";
  }

  @Override
  public boolean isSyncReady() {
    // Asks the inherited pluginAccessor whether the plugin is enabled, not merely installed.
    return pluginAccessor.isPluginEnabled("de.communardo.confluence.plugins.userprofile");
  }

  @Override
  public String getInfoText() {
    // Both setters must have run before these text getters, which use the resolver and the XHTML
    // service directly.
    return i18nResolver.getText("ch.ixdenor.confluence.plugins.congrats.sync.upp.infoText");
  }

  @Override
  public String getMissingRequirementsHtml() {
    // An empty string is passed ahead of the translated message as the second formatInfo argument.
    return StorageFormatUtils
        .formatInfo(xhtmlContent, "",
            i18nResolver.getText("ch.ixdenor.confluence.plugins.congrats.sync.upp.missingRequirement"));
  }

  /**
   * @param i18nResolver the {@code i18nResolver} to set
   * 
   */
  public void setI18nResolver(I18nResolver i18nResolver) {
    this.i18nResolver = i18nResolver;
  }

  /**
   * @param xhtmlContent the {@code xhtmlContent} to set
   * 
   */
  public void setXhtmlContent(XhtmlContent xhtmlContent) {
    this.xhtmlContent = xhtmlContent;
  }
}
