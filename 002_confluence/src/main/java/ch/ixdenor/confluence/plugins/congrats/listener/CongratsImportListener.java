/*
 * Imports one date value per published Properties event whose emitter names the congrats-import
 * entry-added event; its JSON carries fieldid, username, date and line. The field is resolved
 * through FieldService and the user through UserAccessor, the date is parsed in that user's time
 * zone, and the result is stored with FieldService.setValue. When an element is missing or a
 * lookup or parse returns null, an error is logged, quoting the source line when present, and
 * nothing is stored. The listener registers with the event publisher on construction and
 * unregisters on bean destruction.
 */
package ch.ixdenor.confluence.plugins.congrats.listener;

import ch.ixdenor.confluence.plugins.congrats.dao.FieldService;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldEntity;
import ch.ixdenor.confluence.plugins.congrats.utils.Utilities;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.user.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;
import java.util.Optional;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;

/**
 * CongratsImport Listener
 *
 */
public class CongratsImportListener implements DisposableBean {

    private final UserAccessor userAccessor;
    private final EventPublisher eventPublisher;
  private final Logger logger = Logger.getLogger(this.getClass());
  private final FieldService fieldService;

  public CongratsImportListener(EventPublisher eventPublisher, FieldService fieldService, UserAccessor userAccessor){
    this.eventPublisher = eventPublisher;
    this.fieldService = fieldService;
    this.userAccessor = userAccessor;
    eventPublisher.register(this);
  }

  @EventListener
  public void onPossibleEvent(Properties props) {

      // Every published Properties object arrives here. Only a matching emitter leads to an
      // import, and anything else returns silently.
      Optional<String> emitter = Optional.ofNullable(props.getProperty("emitter"));
      String markerCongratsImportAdd = "ch.ixdenor.confluence.plugins.congratsimport.event.EntryAddedEvent";
      JsonParser jsonParser = new JsonParser();


      if (emitter.isPresent() && emitter.get().equals(markerCongratsImportAdd)) {

              // jsonData must be a JSON object, because parsing happens before any of the null
              // checks below.
              JsonObject jsonObject = jsonParser.parse(props.getProperty("jsonData")).getAsJsonObject();

              JsonElement fieldId = jsonObject.get("fieldid");
              JsonElement username = jsonObject.get("username");
              JsonElement date = jsonObject.get("date");
              JsonElement line = jsonObject.get("line");

              // line is checked first because every later error message quotes it. Without it,
              // only the generic message is logged.
              if (line != null) {

                  if (fieldId != null && username != null && date != null) {

                      FieldEntity field = fieldService.getField(fieldId.getAsLong());

                      if (field != null) {

                          ConfluenceUser user = userAccessor.getUserByName(username.getAsString());

                          if (user != null) {

                              // The date text is read in the user's own time zone, so the same
                              // text can map to different instants for users in different zones.
                              TimeZone userTimeZone = getUserTimeZone(user);
                              Date parsedDate = Utilities.parseDate(date.getAsString(), userTimeZone);

                              if (parsedDate != null) {

                                  fieldService.setValue(field, user, parsedDate);
                                  logger.info("Item imported for user " + user.getName() + " value " + parsedDate);

                              } else {
                                  logger.error("No valid Date: " + date.getAsString() + " Line: " + line.getAsString());
                              }

                          } else
                              logger.error("No valid Confluence User: " + username.getAsString() + " Line: " + line.getAsString());

                      } else
                          logger.error("No valid Field ID. Line: " + line.getAsString());

                  } else
                      logger.error("No valid JSON data. Line: " + line.getAsString());

              } else
                  logger.error("No valid JSON data");

      }

  }

  public void destroy() throws Exception {
    eventPublisher.unregister(this);
  }

    /**
     * Falls back to the JVM default zone when the user or their preferences are null. When
     * preferences exist, their time zone is used without a null check.
     */
    private TimeZone getUserTimeZone(User user) {
        if (user != null) {
            ConfluenceUserPreferences userPreferences = userAccessor.getConfluenceUserPreferences(user);
            if (userPreferences != null)
                return userPreferences.getTimeZone().getWrappedTimeZone();
        }
        return TimeZone.getDefault();
    }

}
