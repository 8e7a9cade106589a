/*
 * Runs entity services end to end inside one HostSession, sending text commands through
 * session.run and checking the replies. The session runs with metrics on, a CSV metrics log and an
 * in-memory H2 database. Besides the replies, the tests read the metrics counters, the CSV file
 * and an in-memory copy of the audit log. The session, the CSV file and the audit buffer are
 * shared by every test and never reset between them, so each check compares against earlier values
 * or looks for contained text.
 */
package com.torneno.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.host.HostSession;
import com.torneno.object.locking.DesignObjectLockService;
import com.torneno.webapi.WebApi;
import com.torneno.webapi.WebApiService;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EntityServiceJobsTest {
  /**
   * The metrics CSV log, named to the session at start and read back in the first test.
   */
  private static final Path CSV = Path.of("target/entity-jobs-metrics.csv");
  /**
   * Collects audit log output for all tests. It is never cleared, so checks on it use contains
   * rather than equality.
   */
  private static final StringWriter AUDIT = new StringWriter();
  private static HostSession session;

  @BeforeAll
  static void start() throws Exception {
    // The old file is removed first, so the header check sees a log written only by this run.
    Files.deleteIfExists(CSV);
    // Signs in as jane. DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive while the JVM
    // runs, even when no connection is open.
    session = HostSession.start("signin.user=jane", "feature.mdo.metrics.enabled=true", "mdo.metrics.log=" + CSV,
      "db.url=jdbc:h2:mem:entityjobs;DB_CLOSE_DELAY=-1");
    // Every message logged under the audit logger is also written to AUDIT.
    Logger.getLogger("com.torneno.security.audit").addAppender(new WriterAppender(new SimpleLayout(), AUDIT));
  }

  @AfterAll
  static void stop() {
    session.close();
  }

  /**
   * Sends a create action for "type!" plus the given type, with the given JSON fields, and returns
   * the value from the reply. Passing an "id" field turns it into an update, as the second save of
   * the feed shows.
   */
  private static String save(String type, String fields) throws Exception {
    return HostSession.value(session.run("action null {\"name\":\"create\",\"type\":\"type!" + type + "\",\"value\":{" + fields + "}}"));
  }

  /**
   * Creates a TempoReport when id is null, or updates that report otherwise, with the url stub set
   * to the lower-cased name. It returns the whole reply so callers can check for errors.
   */
  private static String report(String id, String name) throws Exception {
    return session.run("action null {\"name\":\"create\",\"type\":\"type!TempoReport\",\"value\":{" + (id == null ? "" : "\"id\":" + id + ",")
      + "\"name\":\"" + name + "\",\"description\":\"\",\"taskReport\":false,\"uiExpr\":\"1\",\"urlStub\":\"" + name.toLowerCase() + "\"}}");
  }

  /**
   * Finds a line such as "mdo_create_latency_seconds_count[feed, true] = 5" in the metrics dump
   * and returns 5. With no such line it returns 0.
   */
  private static long count(String operation, String type) throws Exception {
    Matcher m = Pattern.compile("mdo_" + operation + "_latency_seconds_count\\[" + type + ", true\\] = (\\d+)").matcher(session.run("metrics"));
    return m.find() ? Long.parseLong(m.group(1)) : 0;
  }

  @Test
  void entityOperationsCountInTheLatencyHistogramsAndTheCsvLog() throws Exception {
    // The counters are read before acting because other tests in the same session may already have
    // moved them. The indexes are create, update, read and delete.
    long[] before = {count("create", "feed"), count("update", "feed"), count("read", "feed"), count("delete", "feed")};
    String feed = save("Feed", "\"name\":\"News\",\"description\":\"\",\"showInCatalog\":true");
    save("Feed", "\"id\":" + feed + ",\"name\":\"Latest news\",\"description\":\"\",\"showInCatalog\":true");
    // Reading back the new name shows the update, and not only the create, was stored.
    assertTrue(session.run("select [{\"label\":\"type\",\"value\":[87]}]").contains("name: \"Latest news\""));
    assertTrue(session.run("action [{\"label\":\"id\",\"value\":[{\"#type\":\"Feed\",\"value\":" + feed + "}]}] {\"name\":\"delete\"}")
      .startsWith("{numObjects: 1, numDeleted: 1"));
    assertEquals(before[0] + 1, count("create", "feed"));
    assertEquals(before[1] + 1, count("update", "feed"));
    // Reads are only checked to grow, not to rise by exactly one.
    assertTrue(count("read", "feed") > before[2]);
    assertEquals(before[3] + 1, count("delete", "feed"));

    String csv = Files.readString(CSV);
    assertTrue(csv.startsWith("Timestamp,ThreadId,Object Type,Operation,Message\n"), csv);
    // (?m) lets ^ and $ match each CSV row. The row must hold a timestamp, a thread id, feed,
    // delete and a total duration in ms.
    assertTrue(Pattern.compile("(?m)^[-\\d :.]+,\\d+,feed,delete,Total Duration = \\d+ ms$").matcher(csv).find(), csv);
  }

  /**
   * Jane creates the report and so starts as its report_admin, as the audited "before" value
   * shows. She then cuts herself down to viewer, and her next update is refused.
   */
  @Test
  void plainUserWithoutEditRoleIsRefusedAnUpdateAndTheRoleMapChangeIsAudited() throws Exception {
    String id = HostSession.value(report(null, "Sales"));
    // Lists jane as viewer only, with inheritance off and no role for all other users.
    String viewerOnly = "{\"entries\":[{\"roleName\":\"viewer\",\"userOrGroup\":{\"#type\":\"User\",\"value\":\"jane\"},\"inherited\":false}],"
      + "\"inherit\":false,\"defaultForAllUsers\":\"none\"}";
    assertEquals("{success: 1, value: {invalidIds: [], insufficientPrivilegesIds: [], successIds: [" + id + "]}, error: null}",
      session.run("action [{\"label\":\"id\",\"value\":[{\"#type\":\"TempoReport\",\"value\":" + id + "}]}] {\"name\":\"setRoleMap\",\"roleMap\":" + viewerOnly + "}"));
    assertTrue(AUDIT.toString().contains("user=jane, type=218, "), AUDIT.toString());
    assertTrue(AUDIT.toString().contains("name=Sales, system=false, before=[report_admin=[UserRef[jane]][]], after=["), AUDIT.toString());
    // Passing an id makes this an update, which the viewer role does not allow.
    assertEquals("{success: 0, value: null, error: \"APP_DESIGNER_ACTION_PERMISSION_DENIED\"}", report(id, "Sales2"));
  }

  /**
   * A design object lock held by another user blocks an update. A lock held by the signed-in user
   * does not.
   */
  @Test
  void updateOfALockedReportIsLeftOnlyToTheLockHolder() throws Exception {
    String id = HostSession.value(report(null, "Plan"));
    // Locks are keyed by uuid, so the report's uuid is selected first.
    Matcher uuid = Pattern.compile("uuid: \"([^\"]+)\"").matcher(
      session.run("select [{\"label\":\"id\",\"value\":[{\"#type\":\"TempoReport\",\"value\":" + id + "}]}] {\"properties\":[\"uuid\"]}"));
    assertTrue(uuid.find());
    DesignObjectLockService locks = session.bean(DesignObjectLockService.class);
    locks.lock(uuid.group(1), "admin", null);
    // The failed update reply names the lock holder.
    assertTrue(report(id, "Plan2").contains("is locked by admin"));
    locks.unlock(uuid.group(1), "admin");
    // The admin lock must be released first; jane then takes the lock herself.
    locks.lock(uuid.group(1), "jane", null);
    assertEquals("{success: 1, value: " + id + ", error: null}", report(id, "Plan3"));
  }

  /**
   * The WebApi is created directly through its service bean, and only the delete goes through the
   * generic action.
   */
  @Test
  void webApisAreDeletedThroughTheEntityDeleteSupport() throws Exception {
    WebApi api = new WebApi();
    api.setName("Orders");
    assertTrue(session.run("action [{\"label\":\"id\",\"value\":[{\"#type\":\"WebApi\",\"value\":" + session.bean(WebApiService.class).create(api)
      + "}]}] {\"name\":\"delete\"}").startsWith("{numObjects: 1, numDeleted: 1, numErrors: 0"));
  }

  /**
   * Jane starts as administrator of both new web APIs. Moving herself to editor succeeds once, and
   * after that she may no longer change them.
   */
  @Test
  void webApiRoleMapsAreReadAndChangedByTheirAdministratorOnlyAndAudited() throws Exception {
    String ids = "";
    for (String name : new String[] {"Payments", "Refunds"}) {
      WebApi api = new WebApi();
      api.setName(name);
      // Joins the two id objects, with a comma only before the second.
      ids += (ids.isEmpty() ? "" : ",") + "{\"#type\":\"WebApi\",\"value\":" + session.bean(WebApiService.class).create(api) + "}";
    }
    String read = "action [{\"label\":\"id\",\"value\":[" + ids + "]}] {\"name\":\"getRoleMap\"}";
    String toEditor = "action [{\"label\":\"id\",\"value\":[" + ids + "]}] {\"name\":\"setRoleMap\",\"roleMap\":{\"entries\":[{\"roleName\":\"editor\","
      + "\"userOrGroup\":{\"#type\":\"User\",\"value\":\"jane\"},\"inherited\":false}],\"inherit\":false,\"defaultForAllUsers\":\"none\"}}";
    String admin = "RoleMapDefinition{entries: [RoleMapEntry{roleName: \"administrator\", userOrGroup: \"jane\", inherited: 0}], inherit: null, defaultForAllUsers: \"none\"}";
    // The editor map is expected to be the admin map with only the role name changed.
    String editor = admin.replace("administrator", "editor");
    assertTrue(session.run(read).contains("roleMaps: [" + admin + ", " + admin + "]"));
    assertTrue(session.run(toEditor).matches("\\{success: 1, value: \\{invalidIds: \\[\\], insufficientPrivilegesIds: \\[\\], successIds: \\[\\d+, \\d+\\]\\}, error: null\\}"));
    assertTrue(session.run(read).contains("roleMaps: [" + editor + ", " + editor + "]"));
    // The audit shows that jane held web_api_admin before the change.
    assertTrue(AUDIT.toString().contains("name=Refunds, system=false, before=[web_api_admin=[UserRef[jane]][]], after=["), AUDIT.toString());
    // Repeating the change now lists both ids as lacking privileges.
    assertTrue(session.run(toEditor).matches("\\{success: 1, value: \\{invalidIds: \\[\\], insufficientPrivilegesIds: \\[\\d+, \\d+\\], successIds: \\[\\]\\}, error: null\\}"));
  }
}
