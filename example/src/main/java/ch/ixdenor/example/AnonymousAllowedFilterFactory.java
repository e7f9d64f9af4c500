/*
 * A Jersey resource filter factory. Any resource method lacking AnonymousAllowed gets a request
 * filter that rejects calls made with no user in the authenticated-user thread-local. Methods that
 * carry the annotation get no filter at all.
 */
package ch.ixdenor.example;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;

import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * As the host's REST layer does: a request with no logged-in user gets 401 unless the resource or
 * its method carries {@link AnonymousAllowed}.
 */
public class AnonymousAllowedFilterFactory implements ResourceFilterFactory {

  @Override
  public List<ResourceFilter> create(AbstractMethod method) {
    // The annotation on either the method or its resource class is enough. Returning null gives
    // that method no filters.
    if (method.isAnnotationPresent(AnonymousAllowed.class) || method.getResource().isAnnotationPresent(AnonymousAllowed.class)) {
      return null;
    }
    ContainerRequestFilter requireUser = request -> {
      // The user is read on each request, so the thread-local must already be set before Jersey
      // dispatches the call.
      if (AuthenticatedUserThreadLocal.get() == null) {
        throw new WebApplicationException(Response.Status.UNAUTHORIZED);
      }
      return request;
    };
    // Only a request filter is supplied; responses pass through unfiltered.
    return List.of(new ResourceFilter() {
      @Override
      public ContainerRequestFilter getRequestFilter() {
        return requireUser;
      }

      @Override
      public ContainerResponseFilter getResponseFilter() {
        return null;
      }
    });
  }
}
