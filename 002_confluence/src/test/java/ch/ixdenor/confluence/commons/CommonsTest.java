/*
 * Tests the MacroUtilities parameter helpers, then BuildNumberCondition, which shows a module only
 * when the host's build number falls inside a configured minimum and maximum.
 */
package ch.ixdenor.confluence.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ixdenor.confluence.commons.conditions.BuildNumberCondition;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.renderer.RenderContext;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CommonsTest {

  @Test
  void macroParameterHelpersFallBackAsDocumented() {
    // The keys are stored in lower case but looked up as maxResults, so the expected "12" and 12
    // require the lookup to ignore case.
    Map<String, String> params = Map.of("maxresults", "12", "neg", "-3", "flag", "yes", "name", "<b>'x'</b>",
        "title", "Plain", "i18n", "ch.ixdenor.confluence.plugins.congrats.error.field");
    assertEquals("12", MacroUtilities.getStringParameter(params, "maxResults", "d"));
    assertEquals(12, MacroUtilities.getIntegerParameter(params, "maxResults", 5));
    // A negative number falls back to the default, 5.
    assertEquals(5, MacroUtilities.getIntegerParameter(params, "neg", 5));
    // "yes" does not count as true; the default true applies only when the key is missing.
    assertFalse(MacroUtilities.getBooleanParameter(params, "flag", true));
    assertTrue(MacroUtilities.getBooleanParameter(params, "missing", true));
    // A missing key renders the default as a single-quoted data attribute padded with a space on
    // each side.
    assertEquals(" data-count='7' ", MacroUtilities.getIntegerParameterAsAttribute(params, "count", 7));
    // The value must be escaped, so the raw single-quoted text from the parameter must not appear
    // inside the single-quoted attribute.
    assertFalse(MacroUtilities.getStringParameterAsAttribute(params, "name", "").contains("'x'"));
    // Surrounding whitespace is trimmed, and only a single wrapping paragraph is removed. Two
    // paragraphs, or text before the first paragraph, leave the input as it was.
    assertEquals("Hi", MacroUtilities.stripFirstParagraphTags("  <p>Hi</p> "));
    assertEquals("<p>a</p><p>b</p>", MacroUtilities.stripFirstParagraphTags("<p>a</p><p>b</p>"));
    assertEquals("Hi <p>b</p>", MacroUtilities.stripFirstParagraphTags("Hi <p>b</p>"));
    I18nResolver i18n = new I18nResolver(List.of("i18n/congrats"));
    // When both parameters are present, the i18n key wins over title and is resolved through the
    // bundle.
    assertEquals("Please check the marked fields.", MacroUtilities.getTitleFromMacroParams(i18n, params));
    assertEquals("Plain", MacroUtilities.getTitleFromMacroParams(i18n, Map.of("title", "Plain")));
    DefaultConversionContext mobile = new DefaultConversionContext(new RenderContext());
    // Setting this conversion property to mobile is what marks the view as mobile.
    mobile.setProperty("output-device-type", "mobile");
    assertTrue(MacroUtilities.isMobileView(mobile));
  }

  @Test
  void buildNumberConditionShowsTheModuleInsideTheRangeOnly() {
    // Both bounds are inclusive: 8000 in 7000..8000 shows and 8001 does not. A null maximum leaves
    // only the lower bound, which 6999 fails.
    assertTrue(condition("8000", "7000", "8000").shouldDisplay(Map.of()));
    assertFalse(condition("8001", "7000", "8000").shouldDisplay(Map.of()));
    assertFalse(condition("6999", "7000", null).shouldDisplay(Map.of()));
    // An empty or non-numeric build number cannot be compared, and the module is then shown.
    assertTrue(condition("", "7000", "8000").shouldDisplay(Map.of()));
    assertTrue(condition("snapshot", "7000", "8000").shouldDisplay(Map.of()));
    // A bound that is not a plain number, even with a leading space, makes init throw
    // PluginParseException.
    assertThrows(PluginParseException.class, () -> condition("8000", " 5", null));
    assertThrows(PluginParseException.class, () -> condition("8000", null, "max"));
  }

  private static BuildNumberCondition condition(String buildNumber, String min, String max) {
    // A HashMap is used because Map.of rejects the null bounds these cases need; the boot manager
    // reports the given build number.
    BuildNumberCondition condition = new BuildNumberCondition(new BootstrapManager(buildNumber));
    Map<String, String> params = new HashMap<>();
    params.put("minBuildNumber", min);
    params.put("maxBuildNumber", max);
    condition.init(params);
    return condition;
  }
}
