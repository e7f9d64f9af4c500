/*
 * Handles POST /notifications, through which the logged-in user sends a message to another user
 * about an event. It takes the sender from the request's authentication context and parses the
 * submitted date in the sender's time zone. It then rejects unknown events and repeats of an
 * existing notification, and requires the target user to hold a value for the event's field. Only
 * then does it store the notification and publish a CongratEvent; every failed check yields the
 * same BAD_REQUEST response.
 */
package ch.ixdenor.confluence.plugins.congrats.rest;

import ch.ixdenor.confluence.plugins.congrats.dao.EventService;
import ch.ixdenor.confluence.plugins.congrats.dao.FieldService;
import ch.ixdenor.confluence.plugins.congrats.dao.model.EventEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldValueEntity;
import ch.ixdenor.confluence.plugins.congrats.event.CongratEvent;
import ch.ixdenor.confluence.plugins.congrats.utils.RestHelper;
import ch.ixdenor.confluence.plugins.congrats.utils.Utilities;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugins.rest.common.security.AuthenticationContext;
import com.atlassian.user.User;

import java.security.Principal;
import java.util.Date;
import java.util.TimeZone;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;

@Path("/notifications")
public class NotificationResource {

  /**
   * Injected per request; getRemoteUser reads the calling principal from it, so it must be set
   * before any endpoint runs.
   */
  @Context
  protected AuthenticationContext authContext;

  private final UserAccessor userAccessor;
  private final EventService eventService;
  private final FieldService fieldService;
  private final EventPublisher eventPublisher;

  public NotificationResource(UserAccessor userAccessor, EventService eventService, FieldService fieldService,
      EventPublisher eventPublisher) {
    this.userAccessor = userAccessor;
    this.eventService = eventService;
    this.fieldService = fieldService;
    this.eventPublisher = eventPublisher;
  }

  /**
   * Creates a new notification
   * 
   * @param eventId ID of the event to be notified for
   * @param message A message to send to the target user
   * @param dateFormatted Date of the event as a string formatted to the users date format
   * @param username Name of the user to send the notification to
   * @return A success response if this notification was send successfully
   */
  @POST
  public Response createNotification(@FormParam("event") Long eventId, @FormParam("message") String message,
      @FormParam("date") String dateFormatted, @FormParam("username") String username) {
    ConfluenceUser fromUser = getRemoteUser();

    // A blank message or an anonymous caller skips every later step and falls through to
    // BAD_REQUEST.
    if (StringUtils.isNotBlank(message) && fromUser != null) {
      // The date text is read in the sender's time zone; a null result means it could not be
      // parsed.
      Date date = Utilities.parseDate(dateFormatted, getUserTimeZone());
      ConfluenceUser toUser = userAccessor.getUserByName(username);
      if (date != null) {
        EventEntity event = eventService.getEvent(eventId);
        // The null check must come first so event.getID() is never called on null; a notification
        // with the same sender, target, event and date is refused, so each is sent once.
        if (event == null
            || eventService.notificationExists(fromUser, toUser, event.getID(), date)) {
          return RestHelper.createFailureResponse(Status.BAD_REQUEST);
        }

        // The target must have a stored value for the event's field, otherwise nothing is saved or
        // published.
        FieldValueEntity value = fieldService.getValue(event.getFieldEntity(),
            userAccessor.getUserByName(username));

        if (value != null) {
          // Saving before publishing makes this notification visible to the duplicate check on
          // later requests.
          eventService.saveNotification(fromUser, toUser, event, date, message);
          eventPublisher.publish(new CongratEvent(this, toUser, fromUser, date, event, message));
          return RestHelper.createSuccessResponse();
        }
      }
    }
    return RestHelper.createFailureResponse(Status.BAD_REQUEST);
  }

  /**
   * Returns null when unauthenticated; a principal that is not already a ConfluenceUser is looked
   * up by its name.
   */
  private ConfluenceUser getRemoteUser() {
    Principal principal = authContext.getPrincipal();
    if (principal == null)
      return null;

    if (principal instanceof ConfluenceUser)
      return (ConfluenceUser) principal;

    return userAccessor.getUserByName(principal.getName());
  }

  // returns current users time zone
  private TimeZone getUserTimeZone() {
    // With no user or no stored preferences, the JVM default time zone is used instead.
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
