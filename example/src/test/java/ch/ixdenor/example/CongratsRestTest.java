/*
 * Drives the Congrats REST API over HTTP as anonymous callers, plain users and an administrator.
 * Each test creates what it needs through the API and reads it back through the data helper, which
 * insists on status 200 and unwraps the data member of the JSON envelope. The tests also check the
 * status codes for denied, missing and invalid input. The calendar tests change storage directly
 * through ActiveObjects and the UserAccessor, showing that a cached answer outlives those changes
 * until the query string differs.
 */
package ch.ixdenor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldValueEntity;
import ch.ixdenor.confluence.plugins.congrats.exceptions.UsernameNotAllowed;
import ch.ixdenor.confluence.plugins.congrats.utils.RestHelper;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.java.ao.Query;

import org.junit.jupiter.api.Test;

/** The Congrats REST resources under /rest/congrats/1.0. */
class CongratsRestTest extends HostTest {

  private static final String REST = "/rest/congrats/1.0";

  @Test
  void eventsAreListedToUsersAndWrittenByAdministrators() throws Exception {
    // The default events include Birthday and Workplace anniversary, and Birthday counts as
    // active.
    assertTrue(names(data(get(REST + "/events", "alice"))).containsAll(List.of("Birthday", "Workplace anniversary")));
    assertTrue(names(data(get(REST + "/events/active", "alice"))).contains("Birthday"));
    // Anonymous reads and writes by non-administrators both answer 401.
    assertEquals(401, get(REST + "/events", null).statusCode());
    assertEquals(401, call("POST", REST + "/events", "alice", "name=Party&fieldid=1").statusCode());
    // Without a name the create fails with 400 and a per-field error map keyed by parameter name.
    HttpResponse<String> missing = call("POST", REST + "/events", "admin", "fieldid=1");
    assertEquals(400, missing.statusCode());
    assertEquals("This field is required.", json(missing).getAsJsonObject().getAsJsonObject("fields").get("name").getAsString());

    // period and runs are optional. The created event comes back with its generated id, which
    // builds the later paths.
    JsonObject party = data(call("POST", REST + "/events", "admin", "name=Party&fieldid=1&period=2&runs=4")).getAsJsonObject();
    String path = REST + "/events/" + party.get("id").getAsInt();
    // fieldid=1 links the event to the Birthday field, which a plain user sees nested under field.
    assertEquals("Birthday", data(get(path, "bob")).getAsJsonObject().getAsJsonObject("field").get("name").getAsString());
    // PUT changes only the sent parameters, and the follow-up read by another user confirms period
    // is now 1.
    assertEquals("Feast", data(call("PUT", path, "admin", "name=Feast&period=1")).getAsJsonObject().get("name").getAsString());
    assertEquals(1, data(get(path, "bob")).getAsJsonObject().get("period").getAsInt());
    // After deletion the id answers 404. A delete of id 1 also answers 404, even though event 1 is
    // used by other tests.
    assertEquals(200, call("DELETE", path, "admin", null).statusCode());
    assertEquals(404, get(path, "bob").statusCode());
    assertEquals(404, call("DELETE", REST + "/events/1", "admin", null).statusCode());
  }

  @Test
  void fieldsAreListedToUsersAndWrittenByAdministrators() throws Exception {
    assertTrue(names(data(get(REST + "/fields", "bob"))).containsAll(List.of("Birthday", "Date of commencement")));
    assertEquals(401, call("POST", REST + "/fields", "bob", "name=Wedding").statusCode());
    // A field without a name is rejected with 400.
    assertEquals(400, call("POST", REST + "/fields", "admin", "description=none").statusCode());
    JsonObject wedding = data(call("POST", REST + "/fields", "admin", "name=Wedding")).getAsJsonObject();
    String path = REST + "/fields/" + wedding.get("id").getAsInt();
    assertEquals("Marriage", data(call("PUT", path, "admin", "name=Marriage")).getAsJsonObject().get("name").getAsString());
    assertEquals("Marriage", data(get(path, "bob")).getAsJsonObject().get("name").getAsString());
    // Field deletion answers with a success flag in the body rather than a data member.
    HttpResponse<String> removed = call("DELETE", path, "admin", null);
    assertEquals(200, removed.statusCode());
    assertTrue(json(removed).getAsJsonObject().get("success").getAsBoolean());
    assertEquals(404, get(path, "bob").statusCode());
    // Id 1 answers 404 on delete, though field 1 holds values in other tests.
    assertEquals(404, call("DELETE", REST + "/fields/1", "admin", null).statusCode());
  }

  @Test
  void usersKeepTheirOwnValuesAndAdministratorsAnyonesValue() throws Exception {
    String value = REST + "/fields/1/value";
    // Without a username parameter the value endpoint acts on the signed-in user. The
    // administrator reaches another user's value by naming that user.
    assertEquals("1990-05-17", data(call("POST", value, "alice", "date=1990-05-17")).getAsJsonObject().get("value").getAsString());
    assertEquals("1990-05-17", data(get(value, "alice")).getAsJsonObject().get("value").getAsString());
    assertEquals("1990-05-17", data(get(value + "?username=alice", "admin")).getAsJsonObject().get("value").getAsString());
    // The values list for a user holds the stored date as its first entry.
    JsonArray all = data(get(REST + "/fields/values?username=alice", "admin")).getAsJsonArray();
    assertEquals("1990-05-17", all.get(0).getAsJsonObject().get("value").getAsString());
    // A plain user naming someone else gets 400, the same status RestHelper gives a
    // UsernameNotAllowed failure.
    assertEquals(400, call("POST", value, "alice", "username=bob&date=1985-11-03").statusCode());
    assertEquals(400, RestHelper.createFailureResultResponse(new UsernameNotAllowed()).getStatus());
    // The administrator may write another user's value, here with PUT.
    assertEquals("1985-11-03", data(call("PUT", value, "admin", "username=bob&date=1985-11-03")).getAsJsonObject().get("value").getAsString());
    assertEquals(200, call("DELETE", value, "alice", null).statusCode());
    // After deletion the read still succeeds, with an empty string as the value.
    assertEquals("", data(get(value, "alice")).getAsJsonObject().get("value").getAsString());
  }

  @Test
  void fieldSyncConfigsAreCreatedUpdatedAndDeleted() throws Exception {
    String sync = REST + "/fields/sync/upc";
    // Sync configs take a JSON body rather than form parameters. An unknown fieldIdentifier such
    // as none makes the create answer 404.
    assertEquals(404, call("POST", sync, "admin", "{\"name\":\"x\",\"dateFormat\":\"yyyy\",\"fieldIdentifier\":\"none\"}").statusCode());
    assertEquals(200, call("POST", sync, "admin", "{\"name\":\"birthday\",\"dateFormat\":\"yyyy-MM-dd\",\"fieldIdentifier\":\"birthday\"}").statusCode());
    // The stored config links to the birthday field and gets an id, which the PUT must send back
    // in its body.
    JsonObject config = data(get(sync, "admin")).getAsJsonArray().get(0).getAsJsonObject();
    assertEquals("birthday", config.getAsJsonObject("field").get("identifier").getAsString());
    int id = config.get("id").getAsInt();
    assertEquals(200, call("PUT", sync, "admin", "{\"id\":" + id + ",\"name\":\"joined\",\"dateFormat\":\"dd.MM.yyyy\",\"fieldIdentifier\":\"entrydate\"}").statusCode());
    config = data(get(sync, "admin")).getAsJsonArray().get(0).getAsJsonObject();
    assertEquals("dd.MM.yyyy entrydate joined", config.get("dateFormat").getAsString() + " "
        + config.get("fieldIdentifier").getAsString() + " " + config.get("name").getAsString());
    // Delete takes the id in the path, after which the list for upc is empty.
    assertEquals(200, call("DELETE", sync + "/" + id, "admin", null).statusCode());
    assertEquals(0, data(get(sync, "admin")).getAsJsonArray().size());
  }

  @Test
  void calendarListsOccurrencesAndServesARepeatedRequestFromTheCache() throws Exception {
    // Field 2 is the field behind event 2. A stored date of 2015-03-10 makes March 2024 the ninth
    // anniversary, hence iteration 9.
    call("POST", REST + "/fields/2/value", "alice", "date=2015-03-10");
    String calendar = REST + "/calendar?events=2&startdate=2024-03-01&enddate=2024-04-01&max=5";
    JsonObject entry = data(get(calendar, "bob")).getAsJsonArray().get(0).getAsJsonObject();
    assertEquals("alice", entry.getAsJsonObject("user").get("username").getAsString());
    assertEquals("Developer", entry.get("position").getAsString());
    assertEquals(9, entry.get("iteration").getAsInt());
    assertEquals("Workplace anniversary", entry.getAsJsonObject("event").get("name").getAsString());

    ActiveObjects ao = host.getBean(ActiveObjects.class);
    // Deleting the values straight through ActiveObjects bypasses the REST layer, yet the same URL
    // still returns the one entry, so that answer came from the cache. Changing max to 6 makes a
    // new query that sees the deletion.
    ao.delete(ao.find(FieldValueEntity.class, Query.select().where("FIELD_ENTITY_ID = ?", 2)));
    assertEquals(1, data(get(calendar, "bob")).getAsJsonArray().size());
    assertEquals(0, data(get(calendar.replace("max=5", "max=6"), "bob")).getAsJsonArray().size());
  }

  @Test
  void calendarLeavesOutDeactivatedUsers() throws Exception {
    UserAccessor users = host.getBean(UserAccessor.class);
    ConfluenceUser carol = users.addUser("carol", "Carol Cook", "carol@example.org", TimeZone.getTimeZone("UTC"), "/carol.png");
    int field = data(call("POST", REST + "/fields", "admin", "name=Hired")).getAsJsonObject().get("id").getAsInt();
    call("POST", REST + "/fields/" + field + "/value", "admin", "username=carol&date=2010-06-15");
    int event = data(call("POST", REST + "/events", "admin", "name=Hired&fieldid=" + field)).getAsJsonObject().get("id").getAsInt();
    String calendar = REST + "/calendar?events=" + event + "&startdate=2024-06-01&enddate=2024-07-01&max=5";
    // The value stored for the new user yields one occurrence in June 2024.
    assertEquals(1, data(get(calendar, "admin")).getAsJsonArray().size());
    users.deactivateUser(carol);
    // max is changed so the check after deactivation is not answered from the cache.
    assertEquals(0, data(get(calendar.replace("max=5", "max=6"), "admin")).getAsJsonArray().size());
  }

  @Test
  void calendarNeedsEventsAndFallsBackOnMalformedDates() throws Exception {
    // Without events the calendar answers 400.
    HttpResponse<String> missing = get(REST + "/calendar", "bob");
    assertEquals(400, missing.statusCode());
    // Unparseable start and end dates do not fail the request, which still answers 200.
    assertEquals(200, get(REST + "/calendar?events=1&startdate=soon&enddate=2024-13-45", "bob").statusCode());
  }

  @Test
  void anEventShowsNoOccurrenceAfterItsRuns() throws Exception {
    int field = data(call("POST", REST + "/fields", "admin", "name=Joined")).getAsJsonObject().get("id").getAsInt();
    call("POST", REST + "/fields/" + field + "/value", "admin", "username=bob&date=2020-01-15");
    // With period=1 and runs=3 and a stored date of 2020-01-15, the range from February to April
    // 2020 holds exactly three occurrences, numbered 1, 2 and 3.
    int event = data(call("POST", REST + "/events", "admin", "name=Monthly&fieldid=" + field + "&period=1&runs=3"))
        .getAsJsonObject().get("id").getAsInt();
    String calendar = REST + "/calendar?max=10&events=" + event;
    List<Integer> iterations = new ArrayList<>();
    data(get(calendar + "&startdate=2020-02-01&enddate=2020-04-30", "admin")).getAsJsonArray()
        .forEach(entry -> iterations.add(entry.getAsJsonObject().get("iteration").getAsInt()));
    assertEquals(List.of(1, 2, 3), iterations);
    // Past the last run, May to July 2020 has no occurrences at all.
    assertEquals(0, data(get(calendar + "&startdate=2020-05-01&enddate=2020-07-01", "admin")).getAsJsonArray().size());
  }

  /**
   * Fails with the body as the message unless the status is 200, then returns the data member of
   * the JSON envelope.
   */
  private static JsonElement data(HttpResponse<String> response) {
    assertEquals(200, response.statusCode(), response.body());
    return json(response).getAsJsonObject().get("data");
  }

  /**
   * Collects the name member of each object in a JSON array, in array order.
   */
  private static List<String> names(JsonElement list) {
    List<String> names = new ArrayList<>();
    list.getAsJsonArray().forEach(item -> names.add(item.getAsJsonObject().get("name").getAsString()));
    return names;
  }
}
