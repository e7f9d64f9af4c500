/*
 * Publishes a JSON REST resource at "/icon-font" and adds no members, so every request it answers
 * is handled by the inherited icon-font resource code.
 */
package ch.ixdenor.confluence.plugins.panelbox.rest;

import ch.ixdenor.confluence.resources.icon.font.AbstractIconFontResource;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * The annotation lets the resource answer requests that carry no logged-in user.
 */
@AnonymousAllowed
@Produces({APPLICATION_JSON + ";charset=UTF-8"})
@Path("/icon-font")
public class IconFontResource extends AbstractIconFontResource {

}
