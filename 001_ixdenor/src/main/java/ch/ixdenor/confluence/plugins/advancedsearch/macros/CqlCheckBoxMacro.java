package ch.ixdenor.confluence.plugins.advancedsearch.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;
import ch.ixdenor.confluence.commons.StorageFormatUtils;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.fugue.Option;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements both the old BaseMacro and the newer Macro interface, so one class serves both render
 * pipelines; the old execute entry point delegates to the new one.
 */
public class CqlCheckBoxMacro extends BaseMacro implements Macro {

    // Logger
    private static final Logger logger = Logger.getLogger(CqlCheckBoxMacro.class);

    // Macro parameters
    private static final String PARAM_LABEL = "label";
    private static final String PARAM_CQL_MODE = "cqlMode";
    private static final String PARAM_CQL = "cql";
    private static final String PARAM_CQL_PLAIN = "cqlPlain";
    private static final String PARAM_CHECKED = "checked";

    // Injected services
    private final XhtmlContent xhtmlContent;
    private final I18nResolver i18nResolver;
    private final SoyTemplateRenderer soyTemplateRenderer;
    private final PageBuilderService pageBuilderService;

    @Autowired
    public CqlCheckBoxMacro(@ComponentImport XhtmlContent xhtmlContent,
            @ComponentImport I18nResolver i18nResolver,
            @ComponentImport PageBuilderService pageBuilderService,
            @ComponentImport SoyTemplateRenderer soyTemplateRenderer) {

        this.xhtmlContent = xhtmlContent;
        this.i18nResolver = i18nResolver;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.pageBuilderService = pageBuilderService;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }

    /**
     * Returns the HTML representation of the macro checkbox.
     * 
     * @param parameters
     *            are the parsed parameters received from Confluence.
     * @param body
     *            is the parsed body of this macro received from Confluence.
     * @param conversionContext
     *            is the current conversion context.
     * @return String of HTML to be rendered for this macro.
     */
    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
            throws MacroExecutionException {

        // No macro on mobile view!
        if (MacroUtilities.isMobileView(conversionContext)) {
            // On mobile view nothing is rendered and no web resource is required, so the page gets
            // neither the checkbox nor its script.
            return "";
        }

        // Require web resources
        pageBuilderService.assembler().resources()
                .requireWebResource("ch.ixdenor.confluence.plugins.advanced-search:advanced-search-macro-resources");

        // Build macro view from template
        Map<String, Object> soyRenderData = new HashMap<String, Object>();
        // The label parameter is passed through the i18n resolver as a message key, so the
        // template receives the resolved text rather than the raw parameter.
        soyRenderData.put(PARAM_LABEL, i18nResolver.getText(
                MacroUtilities.getStringParameter(parameters, PARAM_LABEL, "")));

        // Only the exact, case-sensitive value "basic", which is also the default, selects the cql
        // parameter. Any other mode reads cqlPlain instead, and both end up under the same "cql"
        // key for the template.
        String cqlMode = MacroUtilities.getStringParameter(parameters, PARAM_CQL_MODE, "basic");
        if ("basic".equals(cqlMode)) {
            soyRenderData.put(PARAM_CQL, MacroUtilities.getStringParameter(parameters, PARAM_CQL, ""));
        } else {
            soyRenderData.put(PARAM_CQL, MacroUtilities.getStringParameter(parameters, PARAM_CQL_PLAIN, ""));
        }

        soyRenderData.put(PARAM_CHECKED, MacroUtilities.getBooleanParameter(parameters, PARAM_CHECKED, false));
        // The element id carries the macro id so that several checkboxes on one page get distinct
        // ids. Without a macro id every checkbox gets the bare prefix.
        soyRenderData.put("id", "metadata-checkbox-" + getMacroId(conversionContext));

        try {
            return soyTemplateRenderer.render(
                    "ch.ixdenor.confluence.plugins.advanced-search:advanced-search-macro-resources",
                    "Confluence.Templates.Ixdenor.advancedsearch.Macros.cqlCheckBoxMacro", soyRenderData);

        } catch (SoyException ex) {
            // Rendering errors are logged and turned into an inline error block rather than
            // thrown, so one failing macro does not break the whole page.
            logger.error("Error rendering Macro", ex);
            return StorageFormatUtils.formatError(
                    xhtmlContent,
                    i18nResolver.getText("ch.ixdenor.confluence.plugins.advanced-search.title"),
                    ex.getMessage());
        }
    }

    /**
     * Check if this macro has a body.
     * 
     * @return true if there is a body.
     */
    @Override
    public boolean hasBody() {
        return false;
    }

    /**
     * Declares how a body would be rendered.
     * 
     * @return no rendering.
     */
    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    /**
     * This method is part of the old macro interface.
     * 
     * @return Send parameters to the new execute() implementation.
     */
    @Override
    public String execute(@SuppressWarnings("rawtypes") Map parameters, String body, RenderContext renderContext)
            throws MacroException {
        try {
            // Bridges the old renderer call. The raw map is handed on unchecked as Map<String,
            // String>, and the render context is wrapped in a conversion context.
            return this.execute(parameters, body, new DefaultConversionContext(renderContext));
        } catch (MacroExecutionException e) {
            // Failures from the new interface are rewrapped as the old MacroException type.
            throw new MacroException(e);
        }
    }

    /**
     * Returns the ID of the macro. So when there are more checkbox macros the
     * checkbox ID is unique.
     * 
     * @param conversionContext
     *            current macro execution context.
     * @return the macro ID, or an empty string if there is none.
     */
    private String getMacroId(ConversionContext conversionContext) {
        // Without a "macroDefinition" property, as on the old execute entry point, the id is empty.
        MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        if (macroDefinition == null) {
            return "";
        }
        Option<MacroId> macroId = macroDefinition.getMacroId();
        try {
            // Option.get throws NoSuchElementException when no macro id is set, and that case maps
            // to an empty id.
            return macroId.get().getId();
        } catch (NoSuchElementException e) {
            return "";
        }
    }

}
