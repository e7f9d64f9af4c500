package ch.ixdenor.confluence.commons;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;

/**
 * Builds the wiki's message boxes in storage format and hands back their view.
 */
public class StorageFormatUtils {

  private StorageFormatUtils() {
  }

  /**
   * An error box with the title as its parameter and the escaped message as its body.
   */
  public static String formatError(XhtmlContent xhtmlContent, String title, String message) {
    return format(xhtmlContent, "error", title, HtmlUtil.htmlEncode(message));
  }

  /**
   * An info box with the title as its parameter and the given markup as its body.
   */
  public static String formatInfo(XhtmlContent xhtmlContent, String title, String body) {
    return format(xhtmlContent, "info", title, body);
  }

  private static String format(XhtmlContent xhtmlContent, String macroName, String title, String body) {
    String storage = "<ac:structured-macro ac:name=\"" + macroName + "\">"
        + "<ac:parameter ac:name=\"title\">" + HtmlUtil.htmlEncode(title) + "</ac:parameter>"
        + "<ac:rich-text-body><p>" + body + "</p></ac:rich-text-body></ac:structured-macro>";
    return xhtmlContent.convertStorageToView(storage, new DefaultConversionContext(new RenderContext()));
  }
}
