/*
 * Static helpers for Confluence macros: they read macro parameters from a string map with
 * defaults, turn them into HTML data attributes, unwrap a lone paragraph, resolve a title from an
 * i18n key or a plain parameter, and build Velocity template contexts. The parameter readers feed
 * the attribute builders and the title lookup. Both date-formatter context builders start from
 * defaultVelocityContext and add a single "dateFormatter" entry. The private constructor blocks
 * instantiation, so all use goes through the static methods.
 */
package ch.ixdenor.confluence.commons;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class MacroUtilities {

  /**
   * Non-greedy with DOTALL, so the group stops at the first closing tag but may span line breaks;
   * case-insensitive, so <P> also matches.
   */
  private static final Pattern PARAGRAPH_PATTERN = Pattern.compile("<p>(.*?)</p>",
      Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

  private static final String TITLE_KEY = "title";

  private static final String TITLE_I18N = "i18n";

  /**
   * One shared HtmlUtil instance, placed into every context built by defaultVelocityContext under
   * "htmlUtil".
   */
  private static final HtmlUtil HTML_UTIL = new HtmlUtil();

  private MacroUtilities() {
  }

  /**
   * Only a missing key yields the default, and there is no lower-cased key fallback here.
   * Boolean.valueOf is true only for "true" in any case, so "yes" or "1" gives false rather than
   * the default.
   */
  public static Boolean getBooleanParameter(Map<String, String> parameters, String name,
      boolean defaultValue) {
    String parameterValue = parameters.get(name);

    if (parameterValue == null) {
      return defaultValue;
    }

    return Boolean.valueOf(parameterValue);
  }

  public static String getStringParameter(Map<String, String> parameters, String name,
      String defaultValue) {
    String parameterValue = parameters.get(name);

    // Falls back to the lower-cased key, so "maxItems" finds a value stored as "maxitems"; when
    // both keys exist, the exact key wins.
    if (parameterValue == null) {
      parameterValue = parameters.get(name.toLowerCase());
    }

    if (parameterValue == null) {
      return defaultValue;
    }

    return parameterValue;
  }

  public static Integer getIntegerParameter(Map<String, String> parameters, String key,
      Integer defaultValue) {
    String value = null;
    // isNumeric accepts digits only, so "-5" or "1.5" skip to the lower-cased key and then to the
    // default.
    if (StringUtils.isNumeric(parameters.get(key))) {
      value = parameters.get(key);
    } else if (StringUtils.isNumeric(parameters.get(key.toLowerCase()))) {
      value = parameters.get(key.toLowerCase());
    }

    if (value != null) {
      Integer returnVal = null;
      // A digit string too large for int, such as "99999999999", passes the check but throws here;
      // it ends up returning the default.
      try {
        returnVal = new Integer(value);
      } catch (Exception e) {
        /* ignore */
      }

      if (returnVal == null) {
        return defaultValue;
      }

      return returnVal;
    }

    return defaultValue;
  }
  
  /**
   * Only the exact property value "mobile" counts; any other value, or no value, gives false.
   */
  public static Boolean isMobileView(ConversionContext context) {
    return "mobile".equals(context.getPropertyAsString("output-device-type"));
  }

  public static String getIntegerParameterAsAttribute(Map<String, String> params, String name,
      Integer defaultValue) {
    // For name "height" and value "200" this gives " data-height='200' ", with spaces so it can
    // sit between other attributes; a null default with no usable value gives 'null'.
    return " data-" + name + "='" + getIntegerParameter(params, name, defaultValue) + "' ";
  }

  public static String getStringParameterAsAttribute(Map<String, String> params, String name,
      String defaultValue) {
    // The value is HTML-encoded so a quote in it cannot close the single-quoted attribute;
    // String.valueOf turns a null default into the text "null".
    return " data-" + name + "='"
        + HtmlUtil.htmlEncode(String.valueOf(getStringParameter(params, name, defaultValue))) + "' ";
  }

  /**
   * Unwraps only when the first paragraph spans the whole trimmed text. "  <p>Hi</p> " gives "Hi",
   * while "<p>a</p><p>b</p>" is returned unchanged because the first match ends at 8 of 16
   * characters, and so is "Hi <p>b</p>" because the match does not start at 0.
   */
  public static String stripFirstParagraphTags(String xml) {
    String trimmed = StringUtils.trim(xml);
    Matcher matcher = PARAGRAPH_PATTERN.matcher(trimmed);
    if (matcher.find() && matcher.start() == 0 && matcher.end() == trimmed.length()) {
      return matcher.group(1);
    }
    // Without a full-span match, the untrimmed input is returned, so surrounding whitespace is
    // kept.
    return xml;
  }

  @SuppressWarnings("deprecation")
  public static String getTitleFromMacroParams(I18nResolver i18nResolver, Map<String, String> params) {
    String title = null;
    // The i18n key takes priority over the plain title. A given resolver translates it; otherwise
    // the static action lookup does.
    String i18n = getStringParameter(params, TITLE_I18N, "");
    if (StringUtils.isNotBlank(i18n)) {
      if (i18nResolver != null) {
        title = i18nResolver.getText(i18n);
      } else {
        title = ConfluenceActionSupport.getTextStatic(i18n);
      }
    }
    // A blank translation falls back to the "title" parameter. With an empty default the result is
    // "" when neither parameter is present, never null.
    if (StringUtils.isBlank(title)) {
      title = getStringParameter(params, TITLE_KEY, "");
    }
    return title;
  }

  @Deprecated
  public static String getTitleFromMacroParams(Map<String, String> params) {
    // A null resolver selects the ConfluenceActionSupport.getTextStatic path.
    return getTitleFromMacroParams(null, params);
  }

  public static Map<String, Object> defaultVelocityContextWithDateFormatter(
      MacroExecutionContext ctx, FormatSettingsManager formatSettingsManager,
      LocaleManager localeManager) {
    final Map<String, Object> context = defaultVelocityContext(ctx);
    context.put("dateFormatter",
        new DateFormatter(GeneralUtil.getGlobalSettings().getTimeZone(), formatSettingsManager, localeManager));
    return context;
  }
  
  public static Map<String, Object> defaultVelocityContextWithDateFormatter(
      MacroExecutionContext ctx, FormatSettingsManager formatSettingsManager,
      TimeZoneManager timeZoneManager, LocaleManager localeManager) {
    final Map<String, Object> context = defaultVelocityContext(ctx);
    context.put("dateFormatter",
        new DateFormatter(timeZoneManager.getUserTimeZone(), formatSettingsManager, localeManager));
    return context;
  }

  /**
   * Prepares standard velocity context
   *
   */
  public static Map<String, Object> defaultVelocityContext(MacroExecutionContext ctx) {
    final ConfluenceActionSupport action =
        (ConfluenceActionSupport) MacroUtils.getConfluenceActionSupport();
    final Map<String, Object> context = MacroUtils.defaultVelocityContext();
    // "page" and "content" hold the same object. The id keys are set only when content is
    // non-null, so templates may find them absent.
    context.put("page", ctx.getContent());
    context.put("content", ctx.getContent());
    if (ctx.getContent() != null) {
      context.put("pageId", ctx.getContent().getId());
      context.put("contentId", ctx.getContent().getId());
    }
    context.put("remoteUser", AuthenticatedUserThreadLocal.get());
    context.put("spaceKey", ctx.getPageContext().getSpaceKey());
    context.put("action", action);
    // The helper comes from the same action object stored under "action".
    context.put("helper", action.getHelper());
    context.put("htmlUtil", HTML_UTIL);
    return context;
  }

}
