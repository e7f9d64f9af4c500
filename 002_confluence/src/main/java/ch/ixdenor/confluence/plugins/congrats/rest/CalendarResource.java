package ch.ixdenor.confluence.plugins.congrats.rest;

import ch.ixdenor.confluence.plugins.congrats.dao.EventService;
import ch.ixdenor.confluence.plugins.congrats.dao.model.EventEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldValueEntity;
import ch.ixdenor.confluence.plugins.congrats.exceptions.FieldErrorException;
import ch.ixdenor.confluence.plugins.congrats.manager.CongratsCacheManager;
import ch.ixdenor.confluence.plugins.congrats.rest.model.DateResourceModel;
import ch.ixdenor.confluence.plugins.congrats.rest.model.EventResourceModel;
import ch.ixdenor.confluence.plugins.congrats.rest.model.UserModel;
import ch.ixdenor.confluence.plugins.congrats.utils.DatePositionRangeList;
import ch.ixdenor.confluence.plugins.congrats.utils.DatePostion;
import ch.ixdenor.confluence.plugins.congrats.utils.RestHelper;
import ch.ixdenor.confluence.plugins.congrats.utils.Utilities;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.plugins.rest.common.security.AuthenticationContext;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

import java.security.Principal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

/**
 * A resource Interface for getting the basic list of anniversaries
 * 
 */
@Path("/calendar")
public class CalendarResource {

    @Context
    protected AuthenticationContext authContext;

    private final I18nResolver i18nResolver;

    private final UserAccessor userAccessor;
    private final EventService eventService;
    private final UserDetailsManager userDetailsManager;
    private final FormatSettingsManager formatSettingsManager;
    private final LocaleManager localeManager;
    private final SettingsManager settingsManager;
    private final WebResourceUrlProvider webResourceUrlProvider;
    private final CongratsCacheManager congratsCacheManager;

    public CalendarResource(EventService eventService, UserAccessor userAccessor, UserDetailsManager userDetailsManager, WebResourceUrlProvider webResourceUrlProvider,
            I18nResolver i18nResolver, SettingsManager settingsManager, FormatSettingsManager formatSettingsManager, LocaleManager localeManager,
            CongratsCacheManager congratsCacheManager) {
        this.eventService = eventService;
        this.userAccessor = userAccessor;
        this.userDetailsManager = userDetailsManager;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
        this.settingsManager = settingsManager;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.congratsCacheManager = congratsCacheManager;
        this.i18nResolver = i18nResolver;
    }

    /**
     * Reads the list of view events. With the following params:
     * 
     * startdate=[STARTDATE] - the start date (default: today - 1
     * week) enddate=[ENDDATE] - the end date (default: today + 1
     * week) events=[EVENTIDS] - the event ids, comma separated (at least
     * one, mandatory) max=[MAX] - the max number of entries (optional)
     */
    @GET
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response getDates(@QueryParam("max") Integer maxEntries, @QueryParam("startdate") String startDate,
            @QueryParam("events") String events, @QueryParam("enddate") String endDate) {

        // no events? Report required events!
        if (StringUtils.isEmpty(events)) {

            // With no events there is nothing to compute, so the request fails with a field error
            // naming the "events" parameter.
            Map<String, String> missedFields = new HashMap<String, String>();
            missedFields.put("events", i18nResolver.getText("required.field"));

            return RestHelper.createFailureResultResponse(new FieldErrorException(i18nResolver.getText("required.field"),
                    missedFields));

        }
        
        // A missing or unparsable date falls back to now minus or plus seven days in the user's
        // time zone. The current time of day is kept, not midnight.
        Date start = readDate(startDate, -7);
        Date end = readDate(endDate, 7);

        String[] eventIds = events.split(",");

        List<DateResourceModel> congratsList;
        
        //Check if the list exists in cache - we use the date objects here, so we are internal timezone safe.
        String cacheKey = CongratsCacheManager.buildCacheKey(start, end, getUserTimeZone(), maxEntries, events);
        // The key includes the user's time zone because the same stored dates fall on different
        // days per zone. The list is cached before finalizeList sorts and truncates it.
        congratsList =
                congratsCacheManager.getListFromCache(cacheKey);
        // These maps and lists live only for this request. They remember invalid user keys and
        // resolved users, so each user is looked up at most once.
        List<String> cacheNoUsers = new ArrayList<String>();
        Map<String, ConfluenceUser> cacheValidUsers = new HashMap<String, ConfluenceUser>();
        Map<Integer, EventResourceModel> cacheEvents = new HashMap<Integer, EventResourceModel>();
        
        if (congratsList == null) {
            
            //no need to cache events, they are calculated anyway
            congratsList = new ArrayList<DateResourceModel>();
            
            for(String eventId : eventIds) {

                // Empty ids and ids containing anything other than digits, such as "-3" or "a", are
                // skipped rather than failing the request.
                if (StringUtils.isBlank(eventId) || !StringUtils.isNumeric(eventId.trim())) {
                    
                    continue;
                    
                }
                
                Long id = new Long(eventId.trim());
    
                EventEntity event = eventService.getEvent(id);
    
                // Only events whose active flag is exactly 1 count. Unknown ids are skipped
                // silently.
                if (event == null || event.getActive() != 1) {
    
                    // nothing to do - event not found or not active
                    continue;
    
                }
                
                FieldEntity fieldEntity = event.getFieldEntity();
    
                // The event is registered before the field check. An event whose field is inactive
                // is therefore still in the event map but yields no entries.
                cacheEvents.put(event.getID(), new EventResourceModel(event));
    
                if (fieldEntity.getActive() == 1) {
    
                    FieldValueEntity[] values = fieldEntity.getValues();
    
                    for (FieldValueEntity storedValue : values) {
    
                        // One stored value can add zero or more entries, one for each date
                        // getListOfDates finds between start and end.
                        calculateSpecificEventEntry(cacheNoUsers, storedValue, cacheValidUsers, event, start, end, congratsList);
    
                    }
    
                }
    
            }
            //set cache now
            congratsCacheManager.setCache(cacheKey, congratsList);

        //We still need the event cache even if we have the list.
        } else {
            
            // On a cache hit the event models are still rebuilt from the database, because
            // finalizeItem needs them. An event made inactive since caching drops out of the map,
            // so its entries get no user or event details.
            for(String eventId : eventIds) {

                if (StringUtils.isBlank(eventId) || !StringUtils.isNumeric(eventId.trim())) {
                    
                    continue;
                    
                }

                Long id = new Long(eventId.trim());
                
                EventEntity event = eventService.getEvent(id);
                
                if (event == null || event.getActive() != 1) {
                    
                    continue;
                    
                }
                
                cacheEvents.put(event.getID(), new EventResourceModel(event));
                
            }
            
        }
        
        // finalizeList also fills in per-request fields such as the notification and history flags,
        // so these are recomputed even for cached lists.
        return RestHelper.createSuccessResponse(finalizeList(congratsList, cacheEvents, maxEntries));

    }

    
    /**
     * Calculates a single event and appends them to the entries list. 
     */
    private void calculateSpecificEventEntry(List<String> noUsers, FieldValueEntity storedValue, Map<String, ConfluenceUser> validUsers, EventEntity event,
            Date start, Date end, List<DateResourceModel> dateEntries) {
        
        
        //skip users that are already known to be invalid
        if (!noUsers.contains(storedValue.getUsername())) {

            // Values without a date are ignored, and so are users without a valid account.
            Date userDate = storedValue.getDateValue();
            
            if (userDate != null) {

                ConfluenceUser user = getValidUser(validUsers, noUsers, storedValue.getUsername());
                
                if (user != null) {
                    
                    DatePositionRangeList listOfDates = Utilities.getListOfDates(event, userDate, start, end);
        
                    for (DatePostion date : listOfDates) {
        
                            // Only the user key is stored here. Name, avatar and formatting are
                            // added later in finalizeItem.
                            dateEntries.add(new DateResourceModel(user.getKey().getStringValue(), date.getPosition(), date, event.getID()));
                                    
                    }
                }

            }
        }
        
    }

    /**
     * Builds the final list.
     * Sorting also happens here.
     */
    private List<DateResourceModel> finalizeList(List<DateResourceModel> list, Map<Integer, EventResourceModel> events, Integer maxEntries) {

        // now sort the list
        Collections.sort(list);

        // set the max size
        if (maxEntries != null && maxEntries >= 0 && list.size() > maxEntries) {

            // Sorting comes first, so the limit keeps the first entries in sort order. A max of 0
            // gives an empty list, and a negative max sets no limit.
            list = list.subList(0, maxEntries);

        }

        // Today is midnight in the server's default zone. It is computed once so every item is
        // compared with the same instant.
        LocalDate localDate = LocalDate.now();
        Date today = Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
        // Looked up once for the whole list. It is null for anonymous requests.
        ConfluenceUser remoteUser = getRemoteUser();

        for (DateResourceModel item : list) {

            finalizeItem(item, remoteUser, today, events);
        }
        return list;
    }

    /**
     * Fills in the user, event, notification and formatting details of an entry
     * and marks it as history if it lies before today.
     */
    private void finalizeItem(DateResourceModel item, ConfluenceUser remoteUser, Date today, Map<Integer, EventResourceModel> events) {
        
        String userKey = item.getUserKey();
        EventResourceModel eventResourceModel = events.get(item.getEventId());

        ConfluenceUser confluenceUser = userKey != null ? userAccessor.getUserByKey(new UserKey(userKey)) : null;

        // Entries with no user key, whose event is missing from the map, or whose user no longer
        // exists get only the history flag.
        if (confluenceUser != null && eventResourceModel != null) {

            UserModel userModel = new UserModel();
            userModel.setUsername(confluenceUser.getName());
            userModel.setFullName(confluenceUser.getFullName());

            userModel.setAvatarUrl(getAvatarUrl(confluenceUser));
            userModel.setDisplayableEmail(getDisplayableEmail(confluenceUser));

            item.setUser(userModel);

            item.setEvent(eventResourceModel);

            Boolean notificationExists = eventService.notificationExists(remoteUser, confluenceUser, eventResourceModel.getId(), item.getCalculatedDate());

            item.setAlreadyNotified(notificationExists);

            item.setPosition(userDetailsManager.getStringProperty(confluenceUser,
                    "position"));
            
            ConfluenceUserPreferences preferences = userAccessor
                    .getConfluenceUserPreferences(confluenceUser);
            
            // The display date uses the celebrated user's own format preferences, while setDate
            // below uses the requesting user's time zone.
            DateFormatter dateFormatter = preferences.getDateFormatter(
                    formatSettingsManager, localeManager);

            item.setDateFormatted(dateFormatter.format(item.getCalculatedDate()));

            item.setDate(Utilities.formatDate(item.getCalculatedDate(), getUserTimeZone()));

        }

        // Only entries before today's midnight are history. Entries dated today are not.
        item.setIsHistory(item.getCalculatedDate().before(today));
        
    }

    /**
     * Reads the given date request value. If null or wrong, return today + the given offset, defaultAdd
     */
    private Date readDate(String dateValue, Integer defaultAdd) {
        
        TimeZone timeZone = getUserTimeZone();
        
        try {
            
            // Any failure, including a null or malformed value, leads to the fallback below.
            return Objects.requireNonNull(Utilities.parseDate(dateValue, timeZone));
            
        } catch (Exception e) {
            
            //no date? Use now + defaultAdd
            Calendar cal = Calendar.getInstance(timeZone);
            cal.add(Calendar.DAY_OF_MONTH, defaultAdd);
            return cal.getTime();
        }
        
    }

    private ConfluenceUser getValidUser(Map<String, ConfluenceUser> validUsers, List<String> noValidUser, String userKey) {
        
        if (!noValidUser.contains(userKey) && !validUsers.containsKey(userKey)) {
            
            ConfluenceUser user = userAccessor.getUserByKey(new UserKey(userKey));

            // A user is invalid when not found, deactivated, or not existing under their name. The
            // key is recorded so it is not looked up again in this request.
            if (user == null || userAccessor.isDeactivated(user) || !userAccessor.exists(user.getName())) {
                noValidUser.add(userKey);

            } else {
                validUsers.put(userKey, user);
            }
        }
        
        // Returns null for invalid users, since only valid ones are put in the map.
        return validUsers.get(userKey);
        
    }

    /**
     * Gets the user timezone based on the user referenced in
     * AuthenticatedUserThreadLocal.get()
     */
    private TimeZone getUserTimeZone() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user != null) {
            ConfluenceUserPreferences userPreferences = userAccessor
                    .getConfluenceUserPreferences(user);
            if (userPreferences != null) {
                return userPreferences.getTimeZone()
                        .getWrappedTimeZone();
            }
        }

        // Anonymous users and users without preferences get the JVM default time zone.
        return TimeZone.getDefault();
    }

    /**
     * Gets the user's email address (private, masked, displayed)
     */
    private String getDisplayableEmail(User user) {
        String email = user.getEmail();
        String emailVisibility = settingsManager.getGlobalSettings()
                .getEmailAddressVisibility();
        String displayableEmail;
        // A null address is always hidden, whatever the visibility setting. Any setting other than
        // private or masked shows the full address.
        if (email == null
                || "email.address.private".equals(emailVisibility)) {
            displayableEmail = "";
        } else if ("email.address.masked"
                .equals(emailVisibility)) {
            displayableEmail = GeneralUtil.alwaysMaskEmail(email);
        } else {
            displayableEmail = email;
        }
        return displayableEmail;
    }

    /**
     * Builds the avatar Url for API uses.
     */
    private String getAvatarUrl(User user) {
        ProfilePictureInfo userProfilePicture = userAccessor
                .getUserProfilePicture(user);
        // The base URL is relative, so the avatar path resolves against the host the client used.
        return webResourceUrlProvider.getBaseUrl(UrlMode.RELATIVE)
                + userProfilePicture.getDownloadPath();
    }

    /**
     * Returns a reference to the logged in user. Null if anonymous.
     */
    private ConfluenceUser getRemoteUser() {
        final Principal principal = authContext.getPrincipal();
        if (principal == null) {
            return null;
        }

        // Principals of any other type are resolved by name, which may give null.
        if (principal instanceof ConfluenceUser) {
            return (ConfluenceUser) principal;
        } else {
            return userAccessor.getUserByName(principal.getName());
        }

    }

}
