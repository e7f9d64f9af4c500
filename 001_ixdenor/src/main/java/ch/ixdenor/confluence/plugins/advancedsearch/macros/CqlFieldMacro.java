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

/**
 * Same dual-interface pattern as the other CQL macros: the old renderer's execute delegates to the
 * newer Macro execute.
 */
public class CqlFieldMacro extends BaseMacro implements Macro {

    // Logger
    private static final Logger logger = Logger.getLogger(CqlFieldMacro.class);

    // Macro parameters
    private static final String PARAM_WIDTH = "width";
    private static final String PARAM_FIELD = "field";
    private static final String PARAM_VAL_TYPE = "valueType";

    // Injected services
    private final XhtmlContent xhtmlContent;
    private final I18nResolver i18nResolver;
    private final SoyTemplateRenderer soyTemplateRenderer;
    private final PageBuilderService pageBuilderService;

    public CqlFieldMacro(@ComponentImport XhtmlContent xhtmlContent,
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
     * Returns the HTML representation of the macro field.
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
            // On mobile view nothing is rendered and no web resource is required.
            return "";
        }

        // There needs to be available an entity on which this macro is used,
        // its ID is passed to the template.
        if (conversionContext.getEntity() == null) {
            // Without an entity there is no content ID for the template, so the macro renders
            // nothing. This check must stay before the getIdAsString call further down.
            return "";
        }

        // Require web resources
        pageBuilderService.assembler().resources()
                .requireWebResource("ch.ixdenor.confluence.plugins.advanced-search:advanced-search-macro-resources");

        // Build macro view from template
        Map<String, Object> soyRenderData = new HashMap<String, Object>();

        // The width value is looked up through the i18n resolver as a message key, with "250px" as
        // the default.
        soyRenderData.put(PARAM_WIDTH, i18nResolver.getText(
                MacroUtilities.getStringParameter(parameters, PARAM_WIDTH, "250px")));

        // Field and value type both default to "space", so a bare macro works on spaces.
        soyRenderData.put(PARAM_FIELD, MacroUtilities.getStringParameter(parameters, PARAM_FIELD, "space"));
        soyRenderData.put(PARAM_VAL_TYPE, MacroUtilities.getStringParameter(parameters, PARAM_VAL_TYPE, "space"));

        // The entity cannot be null here because the earlier check already returned in that case.
        soyRenderData.put("contentId", conversionContext.getEntity().getIdAsString());
        soyRenderData.put("spaceKey", conversionContext.getSpaceKey());
        // The element id carries the macro id so that several field macros on one page get
        // distinct ids. Without a macro id every field gets the bare prefix.
        soyRenderData.put("id", "bvms-cqlfield-" + getMacroId(conversionContext));

        try {
            return soyTemplateRenderer.render(
                    "ch.ixdenor.confluence.plugins.advanced-search:advanced-search-macro-resources",
                    "Confluence.Templates.Ixdenor.advancedsearch.Macros.cqlFieldMacro", soyRenderData);

        } catch (SoyException ex) {
            // Rendering errors are logged and turned into an inline error block rather than
            // thrown, so the page still renders.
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
     * Returns the ID of the macro. So when there are more field macros the
     * field ID is unique.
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
