package com.atlassian.confluence.core;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.spring.container.ContainerManager;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;

/**
 * Stand-in for the host's base action: result names, action errors, texts from the add-ons' i18n
 * bundles, the logged-in user and the global settings.
 */
public class ConfluenceActionSupport {
  public static final String SUCCESS = "success";
  public static final String ERROR = "error";

  protected PluginAccessor pluginAccessor;

  private final List<String> actionErrors = new ArrayList<>();

  public String execute() throws Exception {
    return SUCCESS;
  }

  public void validate() {
  }

  public void addActionError(String error) {
    actionErrors.add(error);
  }

  public List<String> getActionErrors() {
    return actionErrors;
  }

  public String getText(String key) {
    return getTextStatic(key);
  }

  public static String getTextStatic(String key) {
    return getTextStatic(key, new Object[0]);
  }

  public static String getTextStatic(String key, Object[] args) {
    // This stub reads texts only from a container component named i18nResolver and gives back the
    // key when there is none, while the host's action looks texts up in the user's locale.
    I18nResolver i18n = (I18nResolver) ContainerManager.getComponent("i18nResolver");
    return i18n == null ? key : i18n.getText(key, args);
  }

  public GeneralUtil getHelper() {
    return new GeneralUtil();
  }

  public ConfluenceUser getAuthenticatedUser() {
    return AuthenticatedUserThreadLocal.get();
  }

  public HttpServletRequest getActiveRequest() {
    return ServletActionContext.getRequest();
  }

  public Settings getGlobalSettings() {
    return GeneralUtil.getGlobalSettings();
  }

  public void setPluginAccessor(PluginAccessor pluginAccessor) {
    this.pluginAccessor = pluginAccessor;
  }
}
