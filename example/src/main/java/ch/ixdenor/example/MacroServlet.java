/*
 * Runs one macro per GET request the way a page render would: the path after /macro/ picks the
 * macro from the injected map, the query string becomes its parameters, and the macro runs in a
 * conversion context built on the single page given at construction. The rendered HTML is written
 * back as the response.
 */
package ch.ixdenor.example;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.fugue.Option;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders /macro/&lt;key&gt;?param=... as a page would: the query gives the macro's parameters, the
 * conversion context is that of the space's page with a macro definition whose id is the macro key,
 * and output-device-type comes from the query.
 */
public class MacroServlet extends HttpServlet {
  private final ContentEntityObject page;
  private final Map<String, Macro> macros;

  public MacroServlet(ContentEntityObject page, Map<String, Macro> macros) {
    this.page = page;
    this.macros = macros;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
    // For /macro/cql-checkbox the path info is "/cql-checkbox", so dropping the first character
    // gives the key cql-checkbox. No path info gives the empty key, which is looked up like any
    // other.
    String key = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
    Macro macro = macros.get(key);
    if (macro == null) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    Map<String, String> params = new HashMap<>();
    // Only the first value of a repeated parameter is kept, so ?a=1&a=2 passes a=1.
    req.getParameterMap().forEach((name, values) -> params.put(name, values[0]));
    // The sign-in parameter read by SignInFilter is not a macro setting.
    params.remove("os_username");
    ConversionContext context = new DefaultConversionContext(new PageContext(page));
    context.setProperty("macroDefinition", new MacroDefinition(Option.some(new MacroId(key))));
    // remove both reads the device type and strips it, so it reaches the macro only as a context
    // property, which is null when it is absent.
    context.setProperty("output-device-type", params.remove("output-device-type"));
    resp.setContentType("text/html;charset=UTF-8");
    try {
      resp.getWriter().write(macro.execute(params, "", context));
    } catch (MacroExecutionException e) {
      throw new ServletException(e);
    }
  }
}
