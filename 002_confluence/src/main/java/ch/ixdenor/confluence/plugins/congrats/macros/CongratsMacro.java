/*
 * Renders the congrats macro as an empty div whose data- attributes carry the macro settings,
 * including a date window computed around today in the viewer's time zone. Parameters are read
 * through MacroUtilities, so an explicit parameter overrides any computed default. For a signed-in
 * viewer, it also checks the events listed in the macro and adds a hint naming the active fields
 * the viewer has not filled in, with a link to the page where they can edit them. Events that
 * cannot be loaded are left out of that check.
 */
package ch.ixdenor.confluence.plugins.congrats.macros;

import ch.ixdenor.confluence.plugins.congrats.dao.EventService;
import ch.ixdenor.confluence.plugins.congrats.dao.FieldService;
import ch.ixdenor.confluence.plugins.congrats.dao.model.EventEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldEntity;
import ch.ixdenor.confluence.plugins.congrats.utils.Utilities;

import com.atlassian.confluence.content.render.image.ImageDimensions;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.macro.DefaultImagePlaceholder;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.ResourceAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.user.User;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * The congrats macro.
 * 
 */
public class CongratsMacro implements Macro, EditorImagePlaceholder, ResourceAware {

  /** The placeholder image path. */
  private static final String PLACEHOLDER = "/download/resources/ch.ixdenor.confluence.plugins.congrats/images/placeholder.png";

  /** The page builder service. */
  private final PageBuilderService pageBuilderService;

  /** The user accessor. */
  private final UserAccessor userAccessor;

  /** The event service. */
  private final EventService eventService;

  /** The field service. */
  private final FieldService fieldService;

  /**
   * The constructor.
   * 
   * @param pageBuilderService the page builder service
   * @param eventService the event service
   * @param fieldService the field service
   * @param userAccessor the user accessor
   */
  public CongratsMacro(PageBuilderService pageBuilderService, EventService eventService, FieldService fieldService,
      UserAccessor userAccessor) {
    this.pageBuilderService = pageBuilderService;
    this.eventService = eventService;
    this.userAccessor = userAccessor;
    this.fieldService = fieldService;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ImagePlaceholder getImagePlaceholder(Map<String, String> parameters, ConversionContext conversionContext) {

    return new DefaultImagePlaceholder(PLACEHOLDER, true, new ImageDimensions(300, 133));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String execute(Map<String, String> params, String body, ConversionContext ctx) throws MacroExecutionException {

    // The macro markup is useless without this web resource, so it is required on every render,
    // before any markup is built.
    pageBuilderService.assembler().resources().requireWebResource("ch.ixdenor.confluence.plugins.congrats" + ":congrats-macro-resources");

    StringBuilder macro = new StringBuilder("<div class='congrats-macro' ");

    Integer maxWidth = MacroUtilities.getIntegerParameter(params, "maxWidth", 350);

    // Each helper returns a fragment such as " data-max='5' ", so the fragments can be appended
    // one after another. A missing or non-numeric value falls back to the default.
    macro.append(MacroUtilities.getIntegerParameterAsAttribute(params, "max", 5));
    macro.append(MacroUtilities.getStringParameterAsAttribute(params, "events", ""));
    macro.append(MacroUtilities.getBooleanParameterAsAttribute(params, "showPosition", true));
    macro.append(MacroUtilities.getBooleanParameterAsAttribute(params, "hideOccasionCount", false));
    macro.append(MacroUtilities.getBooleanParameterAsAttribute(params, "showEvent", true));

    macro.append(MacroUtilities.getIntegerParameterAsAttribute(params, "imageSize", 80));

    String remoteUser = getRemoteUser();
    // The default is the signed-in user's name, or an empty string for anonymous viewers. A
    // "remote-user" parameter on the macro takes precedence.
    macro.append(MacroUtilities.getStringParameterAsAttribute(params, "remote-user", remoteUser));

    // A negative value such as "-3" is not numeric to StringUtils, so it falls back to 7 and the
    // window cannot be shifted forward this way.
    Integer prevDays = MacroUtilities.getIntegerParameter(params, "prevDays", 7);
    Calendar startDate = Calendar.getInstance();
    // With prevDays 7 on the 10th, the start date becomes the 3rd at the current time of day.
    startDate.add(Calendar.DATE, prevDays * -1);

    String startDateFormatted = Utilities.formatDate(startDate.getTime(), this.getUserTimeZone());
    // An explicit "startDate" parameter replaces the computed date entirely.
    macro.append(MacroUtilities.getStringParameterAsAttribute(params, "startDate", startDateFormatted));

    Integer nextDays = MacroUtilities.getIntegerParameter(params, "nextDays", 7);
    Calendar endDate = Calendar.getInstance();
    // With nextDays 7 on the 10th, the end date becomes the 17th. Together with the start date,
    // this gives a 14-day window around today.
    endDate.add(Calendar.DATE, nextDays);

    String endDateFormatted = Utilities.formatDate(endDate.getTime(), this.getUserTimeZone());
    macro.append(MacroUtilities.getStringParameterAsAttribute(params, "endDate", endDateFormatted));

    // A value of 0 or less leaves out the max-width style.
    if (maxWidth > 0) {
      macro.append("' style='max-width: ").append(maxWidth).append("px;");
    }

    macro.append("'>");

    // The reminder is on unless remindEditOwn is explicitly set to something other than "true",
    // and it is shown only to signed-in users, since missing values are looked up per user.
    if (MacroUtilities.getBooleanParameter(params, "remindEditOwn", true) && AuthenticatedUserThreadLocal.get() != null) {
      List<String> missingValues = getMissingValues(params);
      if (!missingValues.isEmpty()) {
        // The message takes three arguments: the HTML-encoded full name, the missing field names
        // joined with ", ", and the absolute URL of the edit page.
        String hintText = ConfluenceActionSupport.getTextStatic("ch.ixdenor.confluence.plugins.congrats.hint",
            new String[] { GeneralUtil.htmlEncode(AuthenticatedUserThreadLocal.get().getFullName()), StringUtils.join(missingValues, ", "),
                GeneralUtil.getGlobalSettings().getBaseUrl() + "/users/profile/editmycongratsfields.action" });
        macro.append("<div class='description congrats-hint-message'>").append(hintText).append("</div>");
      }

    }

    macro.append("</div>");
    return macro.toString();
  }

  /**
   * Gets the remote user.
   * 
   * @return the remote user
   */
  private String getRemoteUser() {
    String remoteUser = "";
    ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
    if (confluenceUser != null) {
      remoteUser = confluenceUser.getName();
    }
    return remoteUser;
  }

  /**
   * Gets the missing values.
   * 
   * @param params the macro parameters
   * @return the missing values
   */
  private List<String> getMissingValues(Map<String, String> params) {
    List<String> missingValues = new ArrayList<>();
    // For "3, x,5" the ids checked are 3 and 5; "x" is skipped because it is not numeric after
    // trimming. An empty parameter yields a single blank entry.
    String[] eventIdArray = MacroUtilities.getStringParameter(params, "events", "").split(",");
    for (String eventId : eventIdArray) {
      if (StringUtils.isNumeric(eventId.trim())) {
        try {
          EventEntity event = eventService.getEvent(new Long(eventId.trim()));
          // Only active events with an active field count.
          if (event != null && event.getActive() == 1) {
            FieldEntity fieldEntity = event.getFieldEntity();
            // The contains check keeps each field name once when several events share the same
            // field. A field counts as missing when its value for the current user is null.
            if (fieldEntity != null && fieldEntity.getActive() == 1 && !missingValues.contains(fieldEntity.getName())
                && fieldService.getValue(fieldEntity, AuthenticatedUserThreadLocal.get()) == null) {
              missingValues.add(fieldEntity.getName());
            }
          }
        } catch (Exception e) {
          // events that cannot be loaded are skipped
        }
      }
    }

    return missingValues;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Macro.BodyType getBodyType() {
    // The macro takes no body, so the body argument of execute is ignored.
    return Macro.BodyType.NONE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Macro.OutputType getOutputType() {
    return Macro.OutputType.BLOCK;
  }

  /**
   * Gets the user time zone.
   * 
   * @return the user time zone
   */
  private TimeZone getUserTimeZone() {
    // This is called once for the start date and again for the end date, so both are formatted in
    // the same zone.
    final User user = AuthenticatedUserThreadLocal.getUser();

    if (user != null) {
      ConfluenceUserPreferences userPreferences = userAccessor.getConfluenceUserPreferences(user);
      if (userPreferences != null) {
        // The user's preferred zone is used when preferences exist. Otherwise, for anonymous users
        // or missing preferences, the server's default zone is used.
        return userPreferences.getTimeZone().getWrappedTimeZone();
      }
    }
    return TimeZone.getDefault();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getResourcePath() {
    // No resource path is kept; the setter below discards any value it receives.
    return "";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setResourcePath(String path) {
    // nothing to do ...
  }

}
