package ch.ixdenor.confluence.plugins.congrats.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Macro parameter utilities.
 * 
 * 
 */
public class MacroUtilities {

  /**
   * Gets the boolean parameter.
   * 
   * @param parameters the parameters
   * @param name the name of the parameter
   * @param defaultValue the default value
   * @return the boolean parameter
   */
  public static Boolean getBooleanParameter(Map<String, String> parameters, String name, boolean defaultValue) {
    // Unlike the string and integer lookups, only the exact name is tried, never the lowercase
    // form. Boolean.valueOf treats anything but "true" (any case) as false, so "yes" gives false.
    String parameterValue = parameters.get(name);
    if (parameterValue == null) {
      return defaultValue;
    }
    return Boolean.valueOf(parameterValue);
  }

  /**
   * Gets the string parameter.
   * 
   * @param parameters the parameters
   * @param name the name of the parameter
   * @param defaultValue the default value
   * @return the string parameter
   */
  public static String getStringParameter(Map<String, String> parameters, String name, String defaultValue) {
    // The exact name is tried first, then its lowercase form. For example, "showPosition" falls
    // back to "showposition".
    String parameterValue = parameters.get(name);
    if (parameterValue == null) {
      parameterValue = parameters.get(name.toLowerCase());
    }

    if (parameterValue == null) {
      return defaultValue;
    }

    return parameterValue;
  }

  /**
   * Gets the integer parameter.
   * 
   * @param parameters the parameters
   * @param key the name of the parameter
   * @param defaultValue the default value
   * @return the integer parameter
   */
  public static Integer getIntegerParameter(Map<String, String> parameters, String key, Integer defaultValue) {

    String value = null;
    // isNumeric accepts digits only, so "-3" and "2.5" fall back to the default. An empty string
    // passes the check but fails to parse below. A digit string beyond Integer range also fails to
    // parse and yields the default.
    if (StringUtils.isNumeric(parameters.get(key))) {
      value = parameters.get(key);
    } else if (StringUtils.isNumeric(parameters.get(key.toLowerCase()))) {
      value = parameters.get(key.toLowerCase());
    }

    if (value != null) {
      Integer returnVal = null;
      try {
        returnVal = new Integer(value);
      } catch (Exception e) {
        // unparsable values fall back to the default value
      }

      if (returnVal == null) {
        return defaultValue;
      }

      return returnVal;
    }

    return defaultValue;
  }

  /**
   * Checks if is mobile view.
   * 
   * @param context the conversion context
   * @return true, if is mobile view
   */
  public static Boolean isMobileView(ConversionContext context) {
    return "mobile".equals(context.getPropertyAsString("output-device-type"));
  }

  /**
   * Produces text like " data-max='5' ". The surrounding spaces let attributes be concatenated
   * directly. Integer and boolean values need no escaping.
   */
  public static String getIntegerParameterAsAttribute(Map<String, String> params, String name, Integer defaultValue) {
    StringBuilder attribute = new StringBuilder(" data-");
    attribute.append(name).append("='").append(MacroUtilities.getIntegerParameter(params, name, defaultValue)).append("' ");
    return attribute.toString();
  }

  public static String getStringParameterAsAttribute(Map<String, String> params, String name, String defaultValue) {
    StringBuilder attribute = new StringBuilder(" data-");
    // String values come from macro parameters, so they are escaped before going into the
    // single-quoted attribute.
    attribute.append(name).append("='").append(escapeAttribute(MacroUtilities.getStringParameter(params, name, defaultValue))).append("' ");
    return attribute.toString();
  }

  public static String getBooleanParameterAsAttribute(Map<String, String> params, String name, Boolean defaultValue) {
    StringBuilder attribute = new StringBuilder(" data-");
    attribute.append(name).append("='").append(MacroUtilities.getBooleanParameter(params, name, defaultValue)).append("' ");
    return attribute.toString();
  }

  /**
   * Escapes a value for use inside a single-quoted HTML attribute.
   * 
   * @param value the value
   * @return the escaped value, or null if the value is null
   */
  private static String escapeAttribute(String value) {
    if (value == null) {
      return null;
    }
    // escapeHtml does not encode the apostrophe, so it is replaced explicitly. Otherwise a quote
    // in the value would end the single-quoted attribute.
    return StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
  }
}
