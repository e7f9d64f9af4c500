/*
 * Watches published Properties events. When the emitter names the congrats-import delete event, it
 * removes all stored values for the fieldid in the JSON payload. It registers itself with the
 * event publisher on construction and unregisters when Spring destroys the bean.
 */
package ch.ixdenor.confluence.plugins.congrats.listener;

import ch.ixdenor.confluence.plugins.congrats.dao.FieldService;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Optional;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;

public class CongratsDeleteListener implements DisposableBean {
  private final EventPublisher eventPublisher;
  private final Logger logger = Logger.getLogger(this.getClass());
  private final FieldService fieldService;

  public CongratsDeleteListener(EventPublisher eventPublisher, FieldService fieldService){
    this.eventPublisher = eventPublisher;
    this.fieldService = fieldService;
    eventPublisher.register(this);
  }

  @EventListener
  public void onPossibleEvent(Properties props) {
    // Every published Properties object reaches this method. A missing emitter key gives an empty
    // Optional, and the event is ignored.
    Optional<String> emitter = Optional.ofNullable(props.getProperty("emitter"));
    String markerCongratsImportDelete = "ch.ixdenor.confluence.plugins.congratsimport.event.DeleteAllEntriesEvent";
    JsonParser jsonParser = new JsonParser();

    if (emitter.isPresent() && emitter.get().equals(markerCongratsImportDelete)) {
      // Expects jsonData to hold a JSON object with a numeric fieldid. If fieldid is absent,
      // fieldId is null and getAsLong throws before anything is removed.
      JsonObject jsonObject = jsonParser.parse(props.getProperty("jsonData")).getAsJsonObject();
      JsonElement fieldId = jsonObject.get("fieldid");
      fieldService.removeAllEntityValues(fieldId.getAsLong());
      logger.debug("All entries with the field id " + fieldId.getAsLong() + " has been deleted.");
    }
  }

  public void destroy() throws Exception {
    eventPublisher.unregister(this);
  }

}
