package ch.ixdenor.confluence.resources.icon.font;

import javax.ws.rs.GET;
import javax.ws.rs.core.Response;

/**
 * REST interface of an icon font: the names of all its icons.
 */
public interface IconFont {

  @GET
  Response getAllIconNames();
}
