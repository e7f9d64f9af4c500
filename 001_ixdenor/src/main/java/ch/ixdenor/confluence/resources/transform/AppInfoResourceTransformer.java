/*
 * Replaces "__bv<Key>__" placeholders in web resources with details of the running app. The
 * constructor reads the app's key, version and name once through the license manager and plugin
 * accessor and stores them in a shared context. Each transformer then wraps the next resource in
 * the chain and copies that context, so every transformed file sees the same values.
 */
package ch.ixdenor.confluence.resources.transform;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.transformer.CharSequenceDownloadableResource;
import com.atlassian.plugin.webresource.transformer.TransformableResource;
import com.atlassian.plugin.webresource.transformer.TransformerParameters;
import com.atlassian.plugin.webresource.transformer.TransformerUrlBuilder;
import com.atlassian.plugin.webresource.transformer.UrlReadingWebResourceTransformer;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformerFactory;
import com.atlassian.plugin.webresource.url.UrlBuilder;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.HashMap;
import java.util.Map;

public class AppInfoResourceTransformer implements WebResourceTransformerFactory {

  /**
   * Filled once in the constructor and read by every transformer this factory creates.
   */
  ResourceContext context = new ResourceContext();

  public AppInfoResourceTransformer(@ComponentImport PluginLicenseManager pluginLicenseManager, @ComponentImport PluginAccessor pluginAccessor) {
    Plugin plugin = pluginAccessor.getPlugin(pluginLicenseManager.getPluginKey());
    // Both known key prefixes are removed. For example, "ch.ixdenor.confluence.plugins.my-app"
    // gives "my-app", and the cleaned form is "myapp".
    String appArtifactId = pluginLicenseManager.getPluginKey().replace("ch.ixdenor.confluence.plugins.", "").replace("net.getunik.confluence.", "");
    // Removes all hyphens, not just the first one.
    String appArtifactIdCleaned = appArtifactId.replaceAll("-", "");

    context.put(ResourceContext.APP_KEY, plugin.getKey());
    // Appending "" turns a null version into the text "null".
    context.put(ResourceContext.APP_VERSION, plugin.getPluginInformation().getVersion() + "");
    context.put(ResourceContext.APP_ARTIFACTID_CLEANED, appArtifactIdCleaned);
    context.put(ResourceContext.APP_ARTIFACTID, appArtifactId);
    // The RequireJS and SOY placeholders reuse the artifact ID and its hyphen-free form.
    context.put(ResourceContext.REQUIREJS, appArtifactId);
    context.put(ResourceContext.SOY_NAMESPACE, appArtifactIdCleaned);
    context.put(ResourceContext.APP_NAME, plugin.getName());
  }

  @Override
  public TransformerUrlBuilder makeUrlBuilder(final TransformerParameters transformerParameters) {
    // Adds no parameters to the URL, since the output depends only on values fixed in the
    // constructor.
    return new TransformerUrlBuilder() {
      @Override
      public void addToUrl(final UrlBuilder urlBuilder) {
      }
    };
  }

  @Override
  public UrlReadingWebResourceTransformer makeResourceTransformer(final TransformerParameters parameters) {
    return new UrlReadingWebResourceTransformer() {
      public DownloadableResource transform(TransformableResource transformableResource, QueryParams params) {
        return new AppInfoDownloadableResource(transformableResource.nextResource(), context);
      }
    };
  }

  static class AppInfoDownloadableResource extends CharSequenceDownloadableResource {

    /**
     * A private copy, so changes to the shared context after construction do not reach this
     * resource.
     */
    private Map<String, String> variables = new HashMap<>();

    public AppInfoDownloadableResource(DownloadableResource originalResource, ResourceContext context) {
      super(originalResource);
      this.variables.putAll(context);
    }

    @Override
    protected CharSequence transform(final CharSequence input) {
      String content = input.toString();
      
      for(Map.Entry<String, String> entry : variables.entrySet()) {
        content = content.replace("__bv" + entry.getKey() + "__", entry.getValue());
      }
    
      return new StringBuilder(content);
    }
  }
}
