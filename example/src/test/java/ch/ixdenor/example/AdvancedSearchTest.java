/*
 * Exercises the advanced-search macros through two entries: an HTTP GET to /macro/<key> served by
 * MacroServlet, and a direct execute call with a PageContext. It also covers the add-on's redirect
 * servlet, resource transformer, icon-font REST resource and the shared velocity-context helpers.
 * Each expectation spells out the template name and the data map the macro hands to the renderer,
 * so a changed default or parameter name shows up as a string mismatch. The tests use the shared
 * host from HostTest, whose page lives in space DEMO.
 */
package ch.ixdenor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ixdenor.confluence.commons.MacroUtilities;
import ch.ixdenor.confluence.plugins.advancedsearch.macros.CqlCheckBoxMacro;
import ch.ixdenor.confluence.plugins.advancedsearch.macros.CqlFieldMacro;
import ch.ixdenor.confluence.plugins.advancedsearch.macros.CqlRadioButtonMacro;
import ch.ixdenor.confluence.resources.transform.AppInfoResourceTransformer;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.transformer.TransformableResource;
import com.atlassian.plugin.webresource.transformer.TransformerParameters;
import com.atlassian.renderer.RenderContext;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** The advanced-search macros and servlet, the resources of 001/004 and the commons velocity contexts. */
class AdvancedSearchTest extends HostTest {

  /**
   * The label is a message key, which the macros resolve to "Advanced Search". cql is URL-encoded,
   * so type%3Dpage arrives as type=page, and cqlPlain is the query a macro switches to when
   * cqlMode=plain.
   */
  private static final String PARAMS = "label=ch.ixdenor.confluence.plugins.advanced-search.title&cql=type%3Dpage&cqlPlain=plain";

  @Test
  void checkBoxMacroRendersItsSettingsThroughBothEntries() throws Exception {
    String html = get("/macro/cql-checkbox?checked=true&" + PARAMS, "alice").body();
    // Through the servlet the macro definition id is the macro key, so the element id ends in
    // -cql-checkbox, and checked=true is passed through as given.
    assertTrue(html.startsWith("ch.ixdenor.confluence.plugins.advanced-search:advanced-search-macro-resources/"
        + "Confluence.Templates.Ixdenor.advancedsearch.Macros.cqlCheckBoxMacro {checked=true, cql=type=page, "
        + "id=metadata-checkbox-cql-checkbox, label=Advanced Search}"), html);
    // Rendering must also have required the macro's web-resource module on the page builder.
    assertTrue(host.getBean(PageBuilderService.class).getRequiredResources()
        .contains("ch.ixdenor.confluence.plugins.advanced-search:advanced-search-macro-resources"));
    // The older entry takes a RenderContext and has no macro definition, so the id ends with a
    // bare dash. cqlMode=plain swaps cql to the cqlPlain value, and checked defaults to false.
    String old = host.getBean(CqlCheckBoxMacro.class).execute(params("cqlMode", "plain"), "", new PageContext(host.getPage()));
    assertTrue(old.endsWith("{checked=false, cql=plain, id=metadata-checkbox-, label=Advanced Search}"), old);
    // A request for the mobile device type renders nothing.
    assertEquals("", get("/macro/cql-checkbox?output-device-type=mobile&" + PARAMS, "alice").body());
  }

  @Test
  void radioButtonMacroRendersItsSettingsThroughBothEntries() throws Exception {
    // Here cqlMode=plain comes through the query, giving cql=plain while checked stays false.
    String html = get("/macro/cql-radiobutton?cqlMode=plain&" + PARAMS, "alice").body();
    assertTrue(html.endsWith("cqlRadioButtonMacro {checked=false, cql=plain, id=metadata-radiobutton-cql-radiobutton, "
        + "label=Advanced Search}"), html);
    String old = host.getBean(CqlRadioButtonMacro.class).execute(params("checked", "true"), "", new PageContext(host.getPage()));
    assertTrue(old.endsWith("{checked=true, cql=type=page, id=metadata-radiobutton-, label=Advanced Search}"), old);
    // The mobile check holds even when no label or cql is given.
    assertEquals("", get("/macro/cql-radiobutton?output-device-type=mobile", "alice").body());
  }

  @Test
  void fieldMacroRendersThePageAndSpaceAndNothingWithoutAPage() throws Exception {
    // Without width the field macro uses 250px, and contentId and spaceKey come from the page in
    // the conversion context.
    String html = get("/macro/cql-field?field=label&valueType=label", "alice").body();
    assertTrue(html.endsWith("cqlFieldMacro {contentId=" + host.getPage().getId() + ", field=label, id=bvms-cqlfield-cql-field, "
        + "spaceKey=DEMO, valueType=label, width=250px}"), html);
    CqlFieldMacro macro = host.getBean(CqlFieldMacro.class);
    // Leaving out field and valueType makes both default to space.
    String old = macro.execute(params("width", "300px"), "", new PageContext(host.getPage()));
    assertTrue(old.endsWith("{contentId=" + host.getPage().getId() + ", field=space, id=bvms-cqlfield-, spaceKey=DEMO, "
        + "valueType=space, width=300px}"), old);
    // A plain RenderContext carries no page, and then the macro returns an empty string.
    assertEquals("", macro.execute(params("width", "300px"), "", new RenderContext()));
    assertEquals("", get("/macro/cql-field?output-device-type=mobile", "alice").body());
  }

  @Test
  void aRendererFailureBecomesAnErrorBox() throws Exception {
    // A renderer that always throws shows how the macro reports template errors.
    SoyTemplateRenderer failing = new SoyTemplateRenderer() {
      @Override
      public String render(String moduleKey, String templateName, Map<String, Object> data) throws SoyException {
        throw new SoyException("no <template>");
      }
    };
    String box = new CqlRadioButtonMacro(host.getBean(XhtmlContent.class), host.getBean(I18nResolver.class),
        host.getBean(PageBuilderService.class), failing).execute(Map.of(), "", new DefaultConversionContext(new RenderContext()));
    // The exception message is HTML-escaped into the paragraph, so no <template> becomes no
    // &lt;template&gt;. The box title is the add-on's name even though no label parameter was
    // passed.
    assertEquals("<ac:structured-macro ac:name=\"error\"><ac:parameter ac:name=\"title\">Advanced Search</ac:parameter>"
        + "<ac:rich-text-body><p>no &lt;template&gt;</p></ac:rich-text-body></ac:structured-macro>", box);
  }

  @Test
  void gettingStartedServletRedirects() throws Exception {
    // No user is named, so the redirect needs no sign-in.
    HttpResponse<String> response = get("/plugins/servlet/advanced-search/getting-started", null);
    assertEquals(302, response.statusCode());
    assertEquals("https://wiki.plugin-vendor.example/x/uiFKBw", response.headers().firstValue("Location").orElse(""));
  }

  @Test
  void appInfoTransformerReplacesTheTokensWithTheAddOnsInfo() throws Exception {
    DownloadableResource original = out -> out.write(
        "__bvAppKey__|__bvAppVersion__|__bvAppName__|__bvAppArtifactId__|__bvAppArtifactIdCleaned__|__bvRequireJS__|__bvSOY__"
            .getBytes(StandardCharsets.UTF_8));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Every placeholder token in the resource is replaced. The cleaned artifact id drops the
    // hyphen, so advanced-search becomes advancedsearch, and the RequireJS and SOY tokens take the
    // plain and cleaned ids.
    host.getBean(AppInfoResourceTransformer.class).makeResourceTransformer(new TransformerParameters())
        .transform(new TransformableResource(original), new QueryParams()).streamResource(out);
    assertEquals("ch.ixdenor.confluence.plugins.advanced-search|1.0.0|Advanced Search|advanced-search|advancedsearch"
        + "|advanced-search|advancedsearch", out.toString(StandardCharsets.UTF_8));
  }

  @Test
  void iconFontListsTheIconsOfTheStylesheetWithoutAUser() throws Exception {
    // Anonymous access is allowed, and the icon class names must come back in exactly this order.
    HttpResponse<String> response = get("/rest/panelbox/1.0/icon-font", null);
    assertEquals(200, response.statusCode());
    assertEquals(JsonParser.parseString("[\"bvicon-home\",\"bvicon-info\",\"bvicon-warning\",\"bvicon-check\","
        + "\"bvicon-star\",\"bvicon-calendar\"]"), json(response));
  }

  @Test
  void velocityContextsDescribeThePageAndFormatDatesInTheSiteOrUserZone() {
    ConfluenceUser bob = host.getBean(UserAccessor.class).getUserByName("bob");
    // The user-zone variant reads the current user from this thread-local. The finally block
    // clears it so later tests on the same thread start signed out.
    AuthenticatedUserThreadLocal.set(bob);
    try {
      // 03:00 UTC is noon on Jan 01 in Tokyo, so the site-zone formatter gives Jan 01. The user
      // formatter giving Dec 31 means the user's own zone is more than three hours behind UTC.
      GeneralUtil.getGlobalSettings().setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
      MacroExecutionContext ctx = new MacroExecutionContext(new PageContext(host.getPage()));
      // The three-argument call formats in the site zone, and the four-argument one with
      // TimeZoneManager formats in the user's zone.
      Map<String, Object> site = MacroUtilities.defaultVelocityContextWithDateFormatter(ctx,
          host.getBean(FormatSettingsManager.class), host.getBean(LocaleManager.class));
      Map<String, Object> user = MacroUtilities.defaultVelocityContextWithDateFormatter(ctx,
          host.getBean(FormatSettingsManager.class), host.getBean(TimeZoneManager.class), host.getBean(LocaleManager.class));
      Date date = Date.from(Instant.parse("2024-01-01T03:00:00Z"));
      assertEquals("Jan 01, 2024", ((DateFormatter) site.get("dateFormatter")).format(date));
      assertEquals("Dec 31, 2023", ((DateFormatter) user.get("dateFormatter")).format(date));
      // Besides the formatter, the context carries the page, its id, its space key, the signed-in
      // user and a GeneralUtil helper.
      assertEquals(host.getPage(), user.get("content"));
      assertEquals(host.getPage().getId(), user.get("pageId"));
      assertEquals("DEMO", user.get("spaceKey"));
      assertEquals(bob, user.get("remoteUser"));
      assertTrue(user.get("helper") instanceof GeneralUtil);
    } finally {
      AuthenticatedUserThreadLocal.set(null);
    }
  }

  /**
   * Copies the Map.of defaults into a HashMap because Map.of is immutable, then adds or overrides
   * one entry. For example, params("checked", "true") keeps label, cql and cqlPlain and sets
   * checked.
   */
  private static Map<String, String> params(String name, String value) {
    Map<String, String> params = new HashMap<>(Map.of("label", "ch.ixdenor.confluence.plugins.advanced-search.title",
        "cql", "type=page", "cqlPlain", "plain"));
    params.put(name, value);
    return params;
  }
}
