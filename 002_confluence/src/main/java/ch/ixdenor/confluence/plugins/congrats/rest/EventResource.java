/*
 * Exposes REST operations to list, read, create, update and delete events, turning each
 * EventEntity into an EventResourceModel and wrapping results through RestHelper. The two list
 * methods and getEvent run without any permission check, while addEvent, updateEvent and
 * removeEvent first call isConfluenceAdministrator. That check resolves the caller from the
 * injected AuthenticationContext through getRemoteUser and then asks PermissionManager. Create and
 * update look up the field by id through FieldService and pass it, together with the form values,
 * to EventService.saveEvent. A FieldErrorException thrown during saving is returned as a field
 * failure response instead of propagating.
 */
package ch.ixdenor.confluence.plugins.congrats.rest;

import ch.ixdenor.confluence.plugins.congrats.dao.EventService;
import ch.ixdenor.confluence.plugins.congrats.dao.FieldService;
import ch.ixdenor.confluence.plugins.congrats.dao.model.EventEntity;
import ch.ixdenor.confluence.plugins.congrats.exceptions.FieldErrorException;
import ch.ixdenor.confluence.plugins.congrats.rest.model.EventResourceModel;
import ch.ixdenor.confluence.plugins.congrats.utils.RestHelper;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugins.rest.common.security.AuthenticationContext;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/events")
public class EventResource {

    /**
     * The REST framework injects this per request, or setAuthContext supplies it; it must be set
     * before any write method runs, because getRemoteUser calls getPrincipal on it without a null
     * check.
     */
    @Context
    protected AuthenticationContext authContext;

    private final UserAccessor userAccessor;
    private final PermissionManager permissionManager;
    private final EventService eventService;
    private final FieldService fieldService;

    private final Logger logger = Logger.getLogger(this.getClass());

    public EventResource(EventService eventService, UserAccessor userAccessor,
            FieldService fieldService, PermissionManager permissionManager) {
        this.eventService = eventService;
        this.userAccessor = userAccessor;
        this.fieldService = fieldService;
        this.permissionManager = permissionManager;
    }

    @GET
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response getEvents() {
        List<EventResourceModel> events = new ArrayList<EventResourceModel>();

        // Every entity returned by EventService is converted in the order it arrives; no filtering
        // or sorting happens here.
        for (EventEntity event : eventService.getEvents()) {
            events.add(new EventResourceModel(event));
        }

        return RestHelper.createSuccessResponse(events);
    }

    @GET
    @Path("active")
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response getActiveEvents() {
        List<EventResourceModel> events = new ArrayList<EventResourceModel>();

        // Same conversion as getEvents, but the selection of entities is left entirely to
        // EventService.getActiveEvents.
        for (EventEntity event : eventService.getActiveEvents()) {
            events.add(new EventResourceModel(event));
        }

        return RestHelper.createSuccessResponse(events);
    }

    /**
     * When the form leaves out active, runs or period, they arrive as true, 0 and 0; name, fieldid
     * and description arrive as null if omitted.
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML,
            MediaType.TEXT_PLAIN })
    public Response addEvent(@FormParam("name") String name,
            @DefaultValue("true") @FormParam("active") boolean active,
            @FormParam("fieldid") Long fieldid,
            @DefaultValue("0") @FormParam("runs") Integer runs,
            @DefaultValue("0") @FormParam("period") Integer period,
            @FormParam("description") String description) {
        if (!isConfluenceAdministrator()) {
            return RestHelper.createUnauthorized();
        }
        EventEntity entity;

        try {
            // The id argument is null here, whereas updateEvent passes the id from its path; the
            // remaining arguments are passed on unchanged.
            entity = eventService.saveEvent(fieldService.getField(fieldid),
                    null, name, description, active, period, runs);
        } catch (FieldErrorException ex) {

            return RestHelper.createFailureFieldResultResponse(ex);

        }

        if (entity != null) {
            return RestHelper.createSuccessResponse(new EventResourceModel(
                    entity));
        }

        // A null entity returned without an exception ends up as a 400 response rather than a
        // success.
        logger.error("This shouldn't happen but the created event is null!");
        return RestHelper.createFailureResponse(Response.Status.BAD_REQUEST);

    }

    @GET
    @Path("{id}")
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML,
            MediaType.TEXT_PLAIN })
    public Response getEvent(@PathParam("id") Long id) {

        // A missing id produces a 404; no permission check is made before reading.
        EventEntity event = eventService.getEvent(id);
        if (event != null) {
            return RestHelper
                    .createSuccessResponse(new EventResourceModel(event));
        } else {
            return RestHelper.createFailureResponse(Response.Status.NOT_FOUND);
        }
    }

    /**
     * Unlike addEvent, period has no default value, so an omitted period reaches saveEvent as
     * null.
     */
    @PUT
    @Path("{id}")
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML,
            MediaType.TEXT_PLAIN })
    public Response updateEvent(@PathParam("id") Long id,
            @FormParam("name") String name, @FormParam("fieldid") Long fieldid,
            @DefaultValue("true") @FormParam("active") boolean active,
            @DefaultValue("0") @FormParam("runs") Integer runs,
            @FormParam("period") Integer period,
            @FormParam("description") String description) {
        if (!isConfluenceAdministrator()) {
            return RestHelper.createUnauthorized();
        }
        EventEntity entity;

        // The event's existence is checked first, so an unknown id returns 404 before saveEvent is
        // ever called.
        entity = eventService.getEvent(id);
        if (entity == null) {
            logger.debug("The event could not be found " + id);
            return RestHelper.createFailureResponse(Response.Status.NOT_FOUND);
        }

        try {
            entity = eventService.saveEvent(fieldService.getField(fieldid),
                    id, name, description, active, period, runs);
        } catch (FieldErrorException ex) {
            return RestHelper.createFailureFieldResultResponse(ex);

        }

        if (entity != null) {
            return RestHelper.createSuccessResponse(new EventResourceModel(
                    entity));
        } else {
            // A null result without an exception is only logged at debug level and then falls
            // through to the 400 response below.
            logger.debug("The event could not be saved - maybe missing fieds?");
        }

        return RestHelper.createFailureResponse(Response.Status.BAD_REQUEST);

    }

    @DELETE
    @Path("{id}")
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML,
            MediaType.TEXT_PLAIN })
    public Response removeEvent(@PathParam("id") Long id) {
        if (!isConfluenceAdministrator()) {
            return RestHelper.createUnauthorized();
        }

        // The boolean result alone decides the response: true gives an empty success and false is
        // always reported as 404.
        if (eventService.removeEvent(id)) {
            return RestHelper.createSuccessResponse();
        }

        return RestHelper.createFailureResponse(Response.Status.NOT_FOUND);
    }

    /**
     * Anonymous callers get false before PermissionManager is consulted, so all three write
     * methods answer unauthorized for them.
     */
    private boolean isConfluenceAdministrator() {
        ConfluenceUser remoteUser = getRemoteUser();
        return remoteUser != null
                && permissionManager.isConfluenceAdministrator(remoteUser);
    }

    /**
     * Returns a reference to the logged in user. Null if anonymous.
     */
    private ConfluenceUser getRemoteUser() {
        final Principal principal = authContext.getPrincipal();
        if (principal == null) {
            return null;
        }

        // A principal that is already a ConfluenceUser is used directly; any other principal type
        // is looked up by name through UserAccessor.
        if (principal instanceof ConfluenceUser) {
            return (ConfluenceUser) principal;
        } else {
            return userAccessor.getUserByName(principal.getName());
        }

    }

    public void setAuthContext(AuthenticationContext authContext) {
        this.authContext = authContext;
    }
}
