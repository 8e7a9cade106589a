/*
 * Drives the quick app create, read, update, delete and statistics jobs against an in-memory H2
 * database. DB_CLOSE_DELAY=-1 keeps that database alive for the whole class. The checks are not
 * ordered, so each one uses its own app name and deletes what it made. The table prefix follows
 * the name's initials, as "Fleet One" gives qckapp_fo_ and "Stats Two" gives qckapp_st_. Failure
 * paths are forced through system properties, which are global to the process, so each one is
 * cleared in a finally block. objects() snapshots taken before and after a failed save show that
 * nothing was left behind.
 */
package com.torneno.object.quickapps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.host.HostSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuickAppJobsTest {
  /**
   * Three fields, two of them single selects; the Status options get lookup keys in the order
   * listed here, Open 1 and Closed 2.
   */
  private static final String FIELDS = "{\"name\":\"Title\",\"type\":\"TEXT\",\"required\":true},"
    + "{\"name\":\"Status\",\"type\":\"SINGLE_SELECT\",\"configs\":[{\"data\":\"Open\"},{\"data\":\"Closed\"}]},"
    + "{\"name\":\"Priority\",\"type\":\"SINGLE_SELECT\",\"configs\":[{\"data\":\"Low\"},{\"data\":\"Medium\"},"
    + "{\"data\":\"High\"},{\"data\":\"Critical\"}]}";
  /**
   * While this property is "true", the checks expect every save to return -1; it is always cleared
   * in finally so later checks save normally.
   */
  private static final String FAIL_TOGGLE = "feature.quickAppsUpdate.fail";
  private static HostSession session;

  @BeforeAll
  static void start() throws Exception {
    session = HostSession.start("db.url=jdbc:h2:mem:quickapps;DB_CLOSE_DELAY=-1");
  }

  @AfterAll
  static void stop() {
    session.close();
  }

  /**
   * Always sends a create action; when nameAndUuid carries the uuid of a saved app, the checks
   * expect that app to be updated and its own id returned. The raw result text is returned.
   */
  private static String save(String nameAndUuid, String collaborators, String fields) throws Exception {
    return session.run("action null {\"name\":\"create\",\"type\":\"type!QuickApp\",\"value\":{" + nameAndUuid
      + ",\"recordName\":\"Car\",\"recordPluralName\":\"Cars\",\"collaborators\":" + collaborators + ",\"fields\":["
      + fields + "]}}");
  }

  private static String create(String name) throws Exception {
    // Every app made here has one user collaborator and the three FIELDS, and the id comes from
    // the create result.
    return HostSession.value(save("\"name\":\"" + name + "\"", "[\"jane\"]", FIELDS));
  }

  private static String uuid(String id) throws Exception {
    // The uuid is parsed from the metrics output line for this id; the check fails if that line is
    // missing.
    Matcher m = Pattern.compile("quick app " + id + ": uuid \"([^\"]+)\"").matcher(session.run("metrics"));
    assertTrue(m.find());
    return m.group(1);
  }

  private static String read(String uuid) throws Exception {
    return session.run("action null {\"name\":\"readByUuid\",\"type\":\"type!QuickApp\",\"uuid\":\"" + uuid + "\"}");
  }

  private static String delete(String id) throws Exception {
    return session.run("reaction quickApp_delete_reaction " + id);
  }

  /** The names of the applications, groups and the objects quick apps make, by type. */
  private static String objects() throws Exception {
    StringBuilder sb = new StringBuilder();
    // Types are listed in a fixed order, so two snapshots compare equal only when the same names
    // exist under the same types.
    for (int type : new int[] {86, 5, 23, 200, 39, 40, 85, 82, 80, 87, 228, 218}) {
      sb.append(session.run("select [{\"label\":\"type\",\"value\":[" + type + "]}] {\"properties\":[\"name\"]}"));
    }
    return sb.toString();
  }

  /** Runs a statement on the program's database; a query gives its first column. */
  private static List<String> sql(String statement) throws SQLException {
    List<String> rows = new ArrayList<>();
    try (Connection c = session.bean(DataSource.class).getConnection(); Statement s = c.createStatement()) {
      // execute returns true only for a query, so an insert or update gives an empty list; only
      // the first column is kept, as text, which makes a count come back as, for example, "0".
      if (s.execute(statement)) {
        for (ResultSet rs = s.getResultSet(); rs.next();) {
          rows.add(rs.getString(1));
        }
      }
    }
    return rows;
  }

  @Test
  void createBuildsTheAppWithItsObjectsAndTablesAndWritesTheLookupRows() throws Exception {
    String id = create("Fleet One");
    String objects = objects();
    // Each expected object name carries either the app name, its initials FO or the record name
    // Car.
    for (String name : new String[] {"Fleet One", "Fleet One Collaborators", "FO Models", "New Car", "FO_CarDetails",
      "FO_Car_DSE", "FO Rules and Constants", "CarStatus", "Cars"}) {
      assertTrue(objects.contains("{name: \"" + name + "\"}"), name);
    }
    // The lookup table rows follow the order of the Status options.
    assertEquals(List.of("Open", "Closed"), sql("SELECT \"value\" FROM \"qckapp_fo_status\" ORDER BY \"id\""));
    // The id of the collaborators group is found first, because the role map reports groups by id,
    // not by name.
    Matcher group = Pattern.compile("id: (\\d+), name: \"Fleet One Collaborators\"").matcher(
      session.run("select [{\"label\":\"type\",\"value\":[5]}] {\"properties\":[\"id\",\"name\"]}"));
    assertTrue(group.find());
    assertTrue(session.run("action [{\"label\":\"type\",\"value\":[82]}] {\"name\":\"getRoleMap\"}")
      .contains("RoleMapEntry{roleName: \"viewer\", userOrGroup: " + group.group(1) + ", inherited: 0}"));
    assertTrue(delete(id).startsWith("{numObjects: 1, numDeleted: 1, numErrors: 0"));
  }

  @Test
  void readGivesTheQuickAppAsSaved() throws Exception {
    String id = create("Read Me");
    String uuid = uuid(id);
    String read = read(uuid);
    assertTrue(read.startsWith("{success: 1, value: QuickAppsDtoQuickApp{id: " + id + ", uuid: \"" + uuid
      + "\", name: \"Read Me\", description: null, recordName: \"Car\", recordPluralName: \"Cars\", dataSource: null, "
      + "hidden: 0, collaborators: [\"jane\"], fields: [QuickAppsDtoField{id: "), read);
    // Lookup keys 1 and 2 match the option order in FIELDS.
    assertTrue(read.contains(", name: \"Status\", type: \"SINGLE_SELECT\", required: 0, instructions: null, helpTooltip: "
      + "null, placeholderText: null, configs: [QuickAppsDtoFieldConfig{data: \"Open\", lookupKey: 1}, "
      + "QuickAppsDtoFieldConfig{data: \"Closed\", lookupKey: 2}]}"), read);
    delete(id);
  }

  @Test
  void updateChangesFieldsAndGroupsAndKeepsTheTablesAndRows() throws Exception {
    String id = create("Update Me");
    String uuid = uuid(id);
    // A saved row that the update must keep.
    sql("INSERT INTO \"qckapp_um_main\" (\"title\") VALUES ('car 1')");
    String fields = FIELDS;
    // Copies each saved field's id into the FIELDS text so the update refers to the saved fields;
    // for example, {"name":"Status" becomes {"id":12,"name":"Status" when Status was saved with id
    // 12.
    Matcher m = Pattern.compile("QuickAppsDtoField\\{id: (\\d+), name: \"(\\w+)\"").matcher(read(uuid));
    while (m.find()) {
      fields = fields.replace("{\"name\":\"" + m.group(2) + "\"", "{\"id\":" + m.group(1) + ",\"name\":\"" + m.group(2) + "\"");
    }
    // The update also swaps the collaborator list for a group selection and adds a Color text
    // field.
    assertEquals("{success: 1, value: " + id + ", error: null}", save("\"uuid\":\"" + uuid + "\",\"name\":\"Updated\"",
      "[{\"#type\":\"Group\",\"value\":10}]", fields + ",{\"name\":\"Color\",\"type\":\"TEXT\"}"));
    String read = read(uuid);
    assertTrue(read.contains("name: \"Updated\"") && read.contains("collaborators: [10]") && read.contains("name: \"Color\""), read);
    // The old row survives with a null color, so COALESCE turns it into just "car 1".
    assertEquals(List.of("car 1"), sql("SELECT \"title\" || COALESCE(\"color\", '') FROM \"qckapp_um_main\""));
    // One app with one row gives an average of 1.00, because the other checks delete their apps.
    assertTrue(session.run("metrics").contains("numberOfQuickApps=1, numberOfQuickAppsInMetrics=1, avgNumberOfRecords=1.00"));
    delete(id);
  }

  @Test
  void deleteDropsTheTablesAndRemovesTheObjectsGroupsAndStoredQuickApp() throws Exception {
    String before = objects();
    String id = create("Delete Me");
    assertEquals("{numObjects: 1, numDeleted: 1, numErrors: 0, failedIds: [], failedMessages: [], failedStatusCodes: []}",
      delete(id));
    assertEquals(before, objects());
    assertFalse(session.run("metrics").contains("quick app " + id + ":"));
    assertEquals(List.of("0"), sql("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE 'qckapp_dm_%'"));
  }

  @Test
  void statisticsCountTheAppsAndTheRowsOfTheirTables() throws Exception {
    String one = create("Stats One");
    String two = create("Stats Two");
    // Worked numbers: three main rows for so and one for st give an average of (3 + 1) / 2 = 2.00,
    // a minimum of 1 and a maximum of 3; two change rows for so and none for st give 1.00, 0 and
    // 2.
    sql("INSERT INTO \"qckapp_so_main\" (\"title\") VALUES ('a'), ('b'), ('c')");
    sql("INSERT INTO \"qckapp_st_main\" (\"title\") VALUES ('d')");
    sql("INSERT INTO \"qckapp_so_change\" (\"who\") VALUES ('admin'), ('jane')");
    assertTrue(session.run("metrics").startsWith("quick apps: QuickAppsStats [numberOfQuickApps=2, "
      + "numberOfQuickAppsInMetrics=2, avgNumberOfRecords=2.00, minNumberOfRecords=1, maxNumberOfRecords=3, "
      + "avgNumberOfActivityEntries=1.00, minNumberOfActivityEntries=0, maxNumberOfActivityEntries=2]"));
    delete(one);
    delete(two);
  }

  @Test
  void aMissingNameOrTooFewFieldsGivesTheErrorResultAndLeavesNothing() throws Exception {
    String before = objects();
    // A rejected save still reports success 1 but returns -1 as its value.
    assertEquals("{success: 1, value: -1, error: null}", save("\"description\":\"no name\"", "[]", FIELDS));
    assertEquals("{success: 1, value: -1, error: null}",
      save("\"name\":\"Two Fields\"", "[]", FIELDS.substring(0, FIELDS.indexOf(",{\"name\":\"Priority\""))));
    assertEquals(before, objects());
  }

  @Test
  void aFailingStepRevertsTheStepsBeforeIt() throws Exception {
    String before = objects();
    System.setProperty(FAIL_TOGGLE, "true");
    try {
      assertEquals("{success: 1, value: -1, error: null}", save("\"name\":\"Rolled Back\"", "[]", FIELDS));
    } finally {
      System.clearProperty(FAIL_TOGGLE);
    }
    assertEquals(before, objects());
    // A rolled-back save must leave no tables, no objects and no metrics entry behind.
    assertEquals(List.of("0"), sql("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE 'qckapp_rb_%'"));
    assertFalse(session.run("metrics").contains(", Rolled Back"));
  }

  @Test
  void aTemplateThatFailsToImportRevertsTheOnesThatDid(@TempDir Path dir) throws Exception {
    String before = objects();
    // The bundled templates are copied to a temp directory with an extra broken template added,
    // and suite.quickAppsPath points the save at that copy.
    FileUtils.copyDirectory(FileUtils.toFile(getClass().getResource("/quickapps")), dir.toFile());
    Files.writeString(dir.resolve("standard-template/zz_broken.xml"),
      "<ix type=\"content\" uuid=\"zz_broken\" name=\"Broken\" parent=\"${folder_rulesAndConstants}\"><o c=\"no.such.Thing\"></o></ix>");
    System.setProperty("suite.quickAppsPath", dir.toString());
    try {
      assertEquals("{success: 1, value: -1, error: null}", save("\"name\":\"Broken App\"", "[]", FIELDS));
    } finally {
      System.clearProperty("suite.quickAppsPath");
    }
    assertEquals(before, objects());
  }

  @Test
  void aFailingUpdateLeavesTheQuickAppAsItWas() throws Exception {
    String id = create("Keep Me");
    String uuid = uuid(id);
    String before = read(uuid);
    System.setProperty(FAIL_TOGGLE, "true");
    try {
      assertEquals("{success: 1, value: -1, error: null}",
        save("\"uuid\":\"" + uuid + "\",\"name\":\"Changed\"", "[]", FIELDS + ",{\"name\":\"Color\",\"type\":\"TEXT\"}"));
    } finally {
      System.clearProperty(FAIL_TOGGLE);
    }
    String after = read(uuid);
    // Only the part from "fields:" onward is compared, together with the kept name, to show the
    // failed update changed neither.
    assertEquals(before.substring(before.indexOf("fields:")), after.substring(after.indexOf("fields:")));
    assertTrue(after.contains("name: \"Keep Me\""));
    delete(id);
  }
}
