package ch.ixdenor.confluence.plugins.congrats.rest;

import ch.ixdenor.confluence.plugins.congrats.dao.FieldService;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldValueEntity;
import ch.ixdenor.confluence.plugins.congrats.exceptions.FieldErrorException;
import ch.ixdenor.confluence.plugins.congrats.exceptions.UsernameNotAllowed;
import ch.ixdenor.confluence.plugins.congrats.rest.model.FieldResourceModel;
import ch.ixdenor.confluence.plugins.congrats.utils.RestHelper;
import ch.ixdenor.confluence.plugins.congrats.utils.Utilities;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.plugins.rest.common.security.AuthenticationContext;
import com.atlassian.user.User;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Path("/fields")
public class FieldResource {

  @Context
  protected AuthenticationContext authContext;

  private final UserAccessor userAccessor;
  private final PermissionManager permissionManager;
  private final FieldService fieldService;
  private final Logger logger = Logger.getLogger(getClass());

  public FieldResource(FieldService fieldService, UserAccessor userAccessor,
      PermissionManager permissionManager) {
    this.fieldService = fieldService;
    this.userAccessor = userAccessor;
    this.permissionManager = permissionManager;
  }

  /**
   * Get all fields
   * 
   * @return A list of fields
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  public Response getFields() {
    List<FieldResourceModel> fields = new ArrayList<FieldResourceModel>();
    for (FieldEntity field : fieldService.getFields()) {
      fields.add(new FieldResourceModel(field));
    }

    return RestHelper.createSuccessResponse(fields);
  }

  /**
   * Get all fields and their values
   * 
   * @return A list of fields and their values
   * @throws UserNotFoundException
   * @throws UsernameNotAllowed
   */
  @GET
  @Path("values")
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  public Response getFieldsWithValue(@QueryParam("username") String username)
      throws UserNotFoundException, UsernameNotAllowed {
    TimeZone userTimeZone = getUserTimeZone();
    List<FieldResourceModel> fields = new ArrayList<FieldResourceModel>();
    for (FieldEntity field: fieldService.getFields()) {
      fields.add(new FieldResourceModel(
          field,
          fieldService.getValue(field, getUser(username)),
          userTimeZone));
    }
    return RestHelper.createSuccessResponse(fields);
  }

  /**
   * Adds a new field
   * 
   * @param name Name of the new field
   * @param active Active
   * @param description Description of the new field
   * @return The created field
   */
  @POST
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN})
  public Response addField(
      @FormParam("name") String name,
      @DefaultValue("true") @FormParam("active") boolean active,
      @FormParam("description") String description) {
    if (!isConfluenceAdministrator())
      return RestHelper.createUnauthorized();

    FieldEntity entity = null;
    try {
      entity = fieldService.saveField(null, name, description, active);
    } catch (FieldErrorException ex) {
      return RestHelper.createFailureFieldResultResponse(ex);
    }

    if (entity != null)
      return RestHelper.createSuccessResponse(new FieldResourceModel(entity));

    return RestHelper.createFailureResponse(Status.BAD_REQUEST);
  }

  /**
   * Get a field
   * 
   * @param id ID of the field to get
   * @return A field
   */
  @GET
  @Path("{id}")
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN})
  public Response getField(@PathParam("id") Long id) {
    FieldEntity field = fieldService.getField(id);
    if (field != null)
      return RestHelper.createSuccessResponse(new FieldResourceModel(field));

    return RestHelper.createFailureResponse(Response.Status.NOT_FOUND);
  }

  /**
   * Update an existing field
   * 
   * @param id ID of the field to update
   * @param name New name of the field
   * @param active New "active" state of the field
   * @param description New description of the field
   * @return The updated field
   */
  @PUT
  @Path("{id}")
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN})
  public Response updateField(
      @PathParam("id") Long id,
      @FormParam("name") String name,
      @DefaultValue("true") @FormParam("active") boolean active,
      @FormParam("description") String description) {
    if (!isConfluenceAdministrator())
      return RestHelper.createUnauthorized();

    FieldEntity entity = fieldService.getField(id);
    if (entity == null)
      return RestHelper.createFailureResponse(Status.NOT_FOUND);

    try {
      entity = fieldService.saveField(id, name, description, active);
    } catch (FieldErrorException ex) {
      return RestHelper.createFailureFieldResultResponse(ex);
    }

    return RestHelper.createSuccessResponse(new FieldResourceModel(entity));
  }

  /**
   * Remove an existing field
   * 
   * @param id ID of the field to remove
   * @return Status code
   */
  @DELETE
  @Path("{id}")
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN})
  public Response removeField(@PathParam("id") Long id) {
    if (!isConfluenceAdministrator())
      return RestHelper.createUnauthorized();

    if (fieldService.removeField(id)) {
      return RestHelper.createSuccessResponse();
    }

    return RestHelper.createFailureResponse(Status.NOT_FOUND);
  }

  /**
   * Get the value of a field
   * 
   * In order to get the value of a different user than the one who is logged in an admin user has
   * to be logged in.
   * 
   * @param id ID of the field
   * @param username Name of the user to get the field value from (only available to admins)
   * @return The get value of a field
   * @throws UsernameNotAllowed
   * @throws UserNotFoundException
   */
  @GET
  @Path("{id}/value")
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN})
  public Response getFieldValue(@PathParam("id") Long id, @QueryParam("username") String username)
      throws UsernameNotAllowed, UserNotFoundException {
    FieldEntity field = fieldService.getField(id);
    if (field != null) {
      FieldValueEntity fieldValue = fieldService.getValue(field, getUser(username));
      return RestHelper.createSuccessResponse(new FieldResourceModel(field, fieldValue, getUserTimeZone()));
    }
    return RestHelper.createFailureResponse(Status.NOT_FOUND);
  }

  /**
   * Sets the value of a field of the logged in user
   * 
   * In order to set the value of a different user than the one who is logged in an admin user has
   * to be logged in.
   * 
   * @param id ID of the field
   * @param username Name of the user to set the field value from (only available to admins)
   * @param date The date to set as the field value
   * @return The set value of a field
   */
  @PUT
  @Path("{id}/value")
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN})
  public Response setFieldValuePut(@PathParam("id") Long id, @FormParam("username") String username, @FormParam("date") String date) {
    return setFieldValuePost(id, username, date);
  }

  /**
   * Sets the value of a field of the logged in user
   * 
   * In order to set the value of a different user than the one who is logged in an admin user has
   * to be logged in.
   * 
   * @param id ID of the field
   * @param username Name of the user to set the field value from (only available to admins)
   * @param date The date to set as the field value
   * @return The set value of a field
   */
  @POST
  @Path("{id}/value")
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN})
  public Response setFieldValuePost(@PathParam("id") Long id, @FormParam("username") String username, @FormParam("date") String date) {

    if (StringUtils.isNotEmpty(date)) {
      FieldEntity field = fieldService.getField(id);
      if (field != null) {
        Date dateToSave = Utilities.parseDate(date, getUserTimeZone());
        if (dateToSave != null) {
          FieldValueEntity value;
          try {
            value = fieldService.setValue(field, getUser(username), dateToSave);
          } catch (UsernameNotAllowed e) {
            return RestHelper.createFailureResultResponse(e);
          } catch (UserNotFoundException e) {
            return RestHelper.createFailureResultResponse(e);
          }
          return RestHelper.createSuccessResponse(new FieldResourceModel(field, value, getUserTimeZone()));
        }
        return RestHelper.createFailureResponse(Status.BAD_REQUEST);
      }
      return RestHelper.createFailureResponse(Status.NOT_FOUND);
    } else {
      return removeFieldValue(id, username);
    }
  }

  /**
   * Removes the value of a field of the logged in user
   * 
   * In order to remove the value of a different user than the one who is logged in an admin user
   * has to be logged in.
   * 
   * @param id ID of the field
   * @param username Name of the user to remove the field value from (only available to admins)
   * @return The get value of a field
   */
  @DELETE
  @Path("{id}/value")
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN})
  public Response removeFieldValue(@PathParam("id") Long id, @QueryParam("username") String username) {
    FieldEntity field = fieldService.getField(id);
    if (field != null) {
      try {
        fieldService.removeValue(field, getUser(username));
      } catch (UsernameNotAllowed e) {
        return RestHelper.createFailureResultResponse(e);
      } catch (UserNotFoundException e) {
        return RestHelper.createFailureResultResponse(e);
      }
      return RestHelper.createSuccessResponse(new FieldResourceModel(field));
    }
    return RestHelper.createFailureResponse(Status.NOT_FOUND);
  }

  private ConfluenceUser getUser(String username) throws UsernameNotAllowed, UserNotFoundException {
    ConfluenceUser remoteUser = getRemoteUser();
    if (StringUtils.isBlank(username) || StringUtils.equals(username, remoteUser.getName()))
      return remoteUser;

    if (permissionManager.isConfluenceAdministrator(remoteUser)) {
      ConfluenceUser userByName = userAccessor.getUserByName(username);
      if (userByName == null)
        throw new UserNotFoundException(username);

      return userByName;
    } else {
      throw new UsernameNotAllowed(username);
    }
  }

  private boolean isConfluenceAdministrator() {
    ConfluenceUser remoteUser = getRemoteUser();

    return remoteUser != null && permissionManager.isConfluenceAdministrator(remoteUser);
  }

  private ConfluenceUser getRemoteUser() {
    Principal principal = authContext.getPrincipal();
    if (principal == null)
      return null;

    if (principal instanceof ConfluenceUser)
      return (ConfluenceUser) principal;

    return userAccessor.getUserByName(principal.getName());
  }

  public void setAuthContext(AuthenticationContext authContext) {
    this.authContext = authContext;
  }

  // returns current users time zone
  private TimeZone getUserTimeZone() {
    User user = getRemoteUser();

    if (user != null) {
      ConfluenceUserPreferences userPreferences = userAccessor.getConfluenceUserPreferences(user);
      if (userPreferences != null) {
        return userPreferences.getTimeZone().getWrappedTimeZone();
      }
    }
    // when nothing found return default time zone
    return TimeZone.getDefault();
  }
}
