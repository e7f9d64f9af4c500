/*
 * Reads the icon class names from a LESS stylesheet on the classpath once, when the class loads,
 * and serves that same list in every REST response. The static initializer fills a list shared by
 * all subclasses, and the instance endpoint only wraps it in an OK response.
 */
package ch.ixdenor.confluence.resources.icon.font;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public abstract class AbstractIconFontResource implements IconFont  {

  private static final Logger                logger                       = Logger.getLogger(AbstractIconFontResource.class);

  private static final String                FONTS_RESOURCE               = "/ch/ixdenor/resources/general/less/fonts.less";
  private static final String                DEFAULT_SERVER_ERROR_MSG     = "An error was happened during retrieving icons.";
  /**
   * Group 1 holds the class name without the dot: ".bvicon-arrow-up:before {" yields
   * "bvicon-arrow-up".
   */
  private static final Pattern               BV_ICON_PATTERN              = Pattern.compile("\\.(bvicon-([a-zA-Z0-9_-]+))(:before)*\\s*\\{");
  private static final Response              DEFAULT_SERVER_ERROR_RESPONSE = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(DEFAULT_SERVER_ERROR_MSG).build();

  private static List<String>                ICON_NAMES;

  static {
    // A missing or unreadable stylesheet leaves an empty list, so the endpoint still answers with
    // an empty result.
    try {
      ICON_NAMES = getAllIconNames(FONTS_RESOURCE);
    } catch(Exception e) {
      ICON_NAMES = new ArrayList<>();
      logger.error("Error during fetching icon names from file " + FONTS_RESOURCE, e);
    }
  }

  @Override
  public Response getAllIconNames() {
    try {
      return Response.ok(ICON_NAMES).build();
    } catch(Exception e) {
      logger.error(e);
      return DEFAULT_SERVER_ERROR_RESPONSE;
    }
  }

  private static List<String> getAllIconNames(String source) throws IOException {
    List<String> iconNames = new ArrayList<>();

    String line;
    // A missing resource makes the reader construction throw, which the static initializer
    // catches.
    try (BufferedReader in = new BufferedReader(new InputStreamReader(AbstractIconFontResource.class.getResourceAsStream(source)))) {
      while((line = in.readLine()) != null) {
        Matcher matcher = BV_ICON_PATTERN.matcher(line);
        // find() runs once per line, so only the first icon selector on each line is collected.
        if(matcher.find()) {
          String iconName = matcher.group(1);
          iconNames.add(iconName);
        }
      }
    }

    return iconNames;
  }
}
