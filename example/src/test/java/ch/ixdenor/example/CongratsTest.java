/*
 * Covers the Congrats parts that run outside its REST resources: the path into mail and workbox,
 * the listeners for the import add-on's events, the profile sync job and the install upgrade task.
 * It also covers the macro's HTML, the configuration actions and the getting-started servlet.
 * Read-only mode is a shared switch on AccessModeCompatService that several tests turn on, so it
 * is reset after each test. The value helper reads stored field values back through FieldService
 * and formats them in a given time zone, so tests can compare dates as plain strings.
 */
package ch.ixdenor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ixdenor.confluence.plugins.congrats.actions.EditMyCongratsFieldAction;
import ch.ixdenor.confluence.plugins.congrats.actions.EventAction;
import ch.ixdenor.confluence.plugins.congrats.actions.FieldAction;
import ch.ixdenor.confluence.plugins.congrats.actions.UpcFieldSyncAction;
import ch.ixdenor.confluence.plugins.congrats.dao.FieldService;
import ch.ixdenor.confluence.plugins.congrats.dao.FieldSyncConfigService;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldValueEntity;
import ch.ixdenor.confluence.plugins.congrats.jobs.UpcSyncJob;
import ch.ixdenor.confluence.plugins.congrats.macros.CongratsMacro;
import ch.ixdenor.confluence.plugins.congrats.manager.CongratsManager;
import ch.ixdenor.confluence.plugins.congrats.upgrade.InstallDefaultDataUpgradeTask;
import ch.ixdenor.confluence.plugins.congrats.utils.Utilities;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.mail.template.PreRenderedMailNotificationQueueItem;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.service.LocalNotificationService;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Congrats jobs beside its REST resources: listeners, sync job, upgrade task, macro, screens. */
class CongratsTest extends HostTest {

  /**
   * Package prefix of the import add-on's event classes; the emitter property names an event class
   * by its full name.
   */
  private static final String IMPORT = "ch.ixdenor.confluence.plugins.congratsimport.event.";

  @AfterEach
  void leaveReadOnlyMode() {
    // Without this reset, a test that ends in read-only mode would make the following tests see
    // readonly results and skipped writes.
    host.getBean(AccessModeCompatService.class).setReadOnlyAccessModeEnabled(false);
  }

  @Test
  void aCongratulationReachesTheMailAndTheWorkbox() throws Exception {
    call("POST", "/rest/congrats/1.0/fields/1/value", "alice", "date=1990-05-17");
    String congratulation = "event=1&message=Happy+birthday&date=2024-05-17&username=alice";
    assertEquals(200, call("POST", "/rest/congrats/1.0/notifications", "bob", congratulation).statusCode());
    // The queue may hold earlier mails, so the last one addressed to the recipient is taken.
    PreRenderedMailNotificationQueueItem mail = PreRenderedMailNotificationQueueItem.getQueue().stream()
        .filter(item -> item.getRecipient().getName().equals("alice")).reduce((first, last) -> last).orElseThrow();
    assertEquals("Congratulations: Birthday", mail.getSubject());
    assertEquals("Happy birthday", mail.getContext().get("contentBody"));
    assertEquals("bob", mail.getSender().getName());
    assertTrue(mail.getRenderedBody().startsWith("ch.ixdenor.confluence.plugins.congrats:congrats-notification-templates:"));
    Notification notification = host.getBean(LocalNotificationService.class).findAll("alice").get(0);
    // The workbox title uses the sender's full name and the event name, and the icon is the
    // sender's profile picture.
    assertEquals("Bob Baker congratulates you: Birthday", notification.getTitle());
    assertEquals("Happy birthday", notification.getDescription());
    assertEquals("/images/icons/profilepics/bob.png", notification.getIconUrl());
    // Sending the same congratulation twice is refused with 400, as is an empty message.
    assertEquals(400, call("POST", "/rest/congrats/1.0/notifications", "bob", congratulation).statusCode());
    assertEquals(400, call("POST", "/rest/congrats/1.0/notifications", "bob", "event=1&message=&date=2024-05-17&username=alice").statusCode());
  }

  @Test
  void importAndDeleteEventsOfTheImportAddOnSetAndClearValues() {
    EventPublisher publisher = host.getBean(EventPublisher.class);
    // Only the first entry must leave a value behind. The check on admin covers the third entry,
    // whose date April cannot be parsed.
    publisher.publish(importEvent("EntryAddedEvent", "{\"fieldid\":2,\"username\":\"bob\",\"date\":\"2001-04-01\",\"line\":\"1\"}"));
    publisher.publish(importEvent("EntryAddedEvent", "{\"fieldid\":2,\"username\":\"nobody\",\"date\":\"2001-04-01\",\"line\":\"2\"}"));
    publisher.publish(importEvent("EntryAddedEvent", "{\"fieldid\":2,\"username\":\"admin\",\"date\":\"April\",\"line\":\"3\"}"));
    // Formatting in this zone checks that the stored date reads as the same calendar day there.
    TimeZone bobsZone = TimeZone.getTimeZone("America/New_York");
    assertEquals("2001-04-01", value("bob", "entrydate", bobsZone));
    assertNull(value("admin", "entrydate", bobsZone));
    // DeleteAllEntriesEvent clears the values of field 2, including the imported one.
    publisher.publish(importEvent("DeleteAllEntriesEvent", "{\"fieldid\":2}"));
    assertNull(value("bob", "entrydate", bobsZone));
  }

  @Test
  void upcSyncJobCopiesMappedProfileDatesExceptInReadOnlyMode() throws Exception {
    FieldService fieldService = host.getBean(FieldService.class);
    // Maps the profile property birthday onto the birthday field for the upc sync, read with the
    // yyyy-MM-dd pattern.
    host.getBean(FieldSyncConfigService.class).createConfig("upc", fieldService.getFieldByIdentifier("birthday"), "birthday", "yyyy-MM-dd");
    host.getBean(AccessModeCompatService.class).setReadOnlyAccessModeEnabled(true);
    // In read-only mode the job writes nothing, so no birthday value appears.
    host.getBean(UpcSyncJob.class).execute(null);
    assertNull(value("bob", "birthday", TimeZone.getDefault()));
    host.getBean(AccessModeCompatService.class).setReadOnlyAccessModeEnabled(false);
    host.getBean(UpcSyncJob.class).execute(null);
    // the job reads the profile date in the server's time zone
    assertEquals("1985-11-03", value("bob", "birthday", TimeZone.getDefault()));
  }

  @Test
  void upgradeTaskInstallsTheDefaultFieldsAndEventsOnce() throws Exception {
    // Running the task again must not duplicate the default fields. birthday still exists once,
    // and the first field is marked as a system field.
    host.getBean(InstallDefaultDataUpgradeTask.class).doUpgrade();
    FieldEntity[] fields = host.getBean(FieldService.class).getFields();
    assertEquals(1, List.of(fields).stream().filter(field -> field.getIdentifier().equals("birthday")).count());
    assertEquals(1, fields[0].getSystemField());
  }

  @Test
  void macroCarriesItsSettingsAndHintsAtTheUsersMissingValues() throws Exception {
    // The settings come out as data- attributes on the macro div, and maxWidth=0 must leave out
    // the max-width style.
    String html = get("/macro/congrats?events=2&max=3&showEvent=false&maxWidth=0", "bob").body();
    assertTrue(html.startsWith("<div class='congrats-macro'  data-max='3'  data-events='2'  data-showPosition='true' "), html);
    assertTrue(html.contains(" data-showEvent='false' ") && html.contains(" data-remote-user='bob' "), html);
    assertFalse(html.contains("max-width"));
    // The hint lists the fields the signed-in user has no value for, here Date of commencement.
    assertTrue(html.contains("Hello Bob Baker, your profile has no value yet for: Date of commencement."), html);
    // remindEditOwn=false turns the hint off, and an anonymous request leaves data-remote-user
    // empty.
    assertFalse(get("/macro/congrats?events=2&remindEditOwn=false", "bob").body().contains("congrats-hint-message"));
    assertTrue(get("/macro/congrats?events=2", null).body().contains(" data-remote-user='' "));
    // The placeholder image resolves to a fixed download path when no parameters are given.
    assertEquals("/download/resources/ch.ixdenor.confluence.plugins.congrats/images/placeholder.png",
        host.getBean(CongratsMacro.class).getImagePlaceholder(Map.of(), null).getUrl());
  }

  @Test
  void screensAnswerAndTheReadOnlyAwareOnesStopInReadOnlyMode() throws Exception {
    EventAction events = host.createAction(EventAction.class);
    // configure returns success, and the tab link id is manage-events.
    assertEquals("success manage-events", events.configure() + " " + events.getTabLinkId());
    assertNotNull(events.getCongratsManager());
    FieldAction fields = host.createAction(FieldAction.class);
    EditMyCongratsFieldAction profile = host.createAction(EditMyCongratsFieldAction.class);
    assertEquals("success success", fields.configure() + " " + profile.execute());
    // Once read-only mode is on, the field action and the own-profile action answer readonly
    // instead of success.
    host.getBean(AccessModeCompatService.class).setReadOnlyAccessModeEnabled(true);
    assertEquals("readonly readonly", fields.configure() + " " + profile.execute());
    // The sync action is created in read-only mode and still configures with success. It also
    // reports its sync identifier, its info text and an info macro about missing requirements.
    UpcFieldSyncAction sync = host.createAction(UpcFieldSyncAction.class);
    assertTrue(sync.isSyncReady());
    assertEquals("success upc", sync.configure() + " " + sync.getSyncIdentifier());
    assertEquals("Dates are copied every day from the user profile properties mapped below.", sync.getInfoText());
    assertTrue(sync.getMissingRequirementsHtml().startsWith("<ac:structured-macro ac:name=\"info\">"
        + "<ac:parameter ac:name=\"title\"></ac:parameter><ac:rich-text-body><p>Install and enable"));
  }

  @Test
  void gettingStartedServletRedirectsAndTheManagerKnowsItsGitState() throws Exception {
    HttpResponse<String> response = get("/plugins/servlet/congrats/getting-started", null);
    assertEquals(302, response.statusCode());
    assertEquals("https://wiki.vendor.example/x/fgVgBg", response.headers().firstValue("Location").orElse(""));
    // The commit id read from the git properties must be a full 40-digit lowercase hexadecimal
    // hash.
    assertTrue(host.getBean(CongratsManager.class).getGitRepositoryState().getProperty("git.commit.id").matches("[0-9a-f]{40}"));
  }

  /**
   * Builds the Properties payload an import event carries: the full emitter class name and its
   * JSON data.
   */
  private static Properties importEvent(String emitter, String jsonData) {
    Properties props = new Properties();
    props.setProperty("emitter", IMPORT + emitter);
    props.setProperty("jsonData", jsonData);
    return props;
  }

  /** The user's stored value of the field, formatted in the time zone, or null. */
  private static String value(String username, String fieldIdentifier, TimeZone zone) {
    ConfluenceUser user = host.getBean(UserAccessor.class).getUserByName(username);
    FieldService fieldService = host.getBean(FieldService.class);
    FieldValueEntity value = fieldService.getValue(fieldService.getFieldByIdentifier(fieldIdentifier), user);
    // Returns null when the user has no stored value for the field; otherwise returns the date
    // formatted in the given zone.
    return value == null ? null : Utilities.formatDate(value.getDateValue(), zone);
  }
}
