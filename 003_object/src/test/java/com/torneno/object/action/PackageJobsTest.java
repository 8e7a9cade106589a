/*
 * Builds one application holding a rules folder, a rule, a constant, a data type and a group,
 * exports it to a package once, and then runs ordered checks against that package. The static
 * fields carry state between the checks: the host session, a snapshot of the selected objects, the
 * raw export result and the selections that delete the objects. The order annotations are needed
 * because the third check deletes the objects and imports them back. The fifth closes the host and
 * starts it again over the same file database and documents directory, so it depends on what the
 * earlier checks left behind.
 */
package com.torneno.object.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.host.HostSession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PackageJobsTest {
  /**
   * A selection followed by a property list of uuid and name; its output is the before-and-after
   * snapshot that shows whether objects came back with the same uuids.
   */
  private static final String OBJECTS = "[{\"label\":\"type\",\"value\":[5,38,40,80,85,86]}] {\"properties\":[\"uuid\",\"name\"]}";
  /**
   * Static and shared by all checks, so the H2 file database and the documents directory outlive
   * the restart in the fifth check.
   */
  @TempDir
  static Path dir;
  private static HostSession session;
  private static String objects;
  private static String zip;
  private static String[] deletions;

  @BeforeAll
  static void createAndExport() throws Exception {
    session = start();
    session.run("action null {\"name\":\"create\",\"type\":\"type!Application\",\"value\":{\"name\":\"Demo App\",\"description\":\"demo\",\"urlStub\":\"demo\"}}");
    String folder = create("RulesFolder", "{\"name\":\"Demo Rules\",\"description\":\"d\",\"parent\":null}");
    String rule = create("ContentRule", "{\"name\":\"addOne\",\"description\":\"d\",\"parentId\":" + folder
      + ",\"expression\":\"ri!x + 1\",\"preferredEditor\":\"\",\"inputs\":[{\"name\":\"x\",\"typeId\":1}]}");
    String constant = create("Constant", "{\"name\":\"MAX\",\"description\":\"d\",\"parentId\":" + folder
      + ",\"returnType\":1,\"value\":10,\"multiple\":false}");
    String type = create("DataType", "{\"#type\":\"DataType\",\"name\":\"Person\",\"qualifiedName\":\"{urn:demo}Person\","
      + "\"base\":36,\"instanceProperties\":[{\"name\":\"age\",\"instanceType\":1}]}");
    String group = create("Group", "{\"name\":\"Demo Group\",\"groupTypeId\":1,\"memberPolicyId\":1,\"securityMapId\":1,\"viewingPolicyId\":1}");
    // A single selection holding all five objects is added to the application, whose id is looked
    // up by name.
    session.run("action " + ids("RulesFolder", folder, "FreeformRule", rule, "Constant", constant, "Datatype", type, "Group", group)
      + " {\"name\":\"addToApplication\",\"appId\":" + find("Demo App") + "}");
    objects = session.run("select " + OBJECTS);
    // The folder is in a second, later selection, so it is deleted after the rule and constant
    // whose parentId it is.
    deletions = new String[] {ids("Application", find("Demo App"), "FreeformRule", rule, "Constant", constant, "Datatype", type,
      "Group", group), ids("RulesFolder", folder)};
    // The result is kept whole; doc() later pulls the package and log ids out of it.
    zip = session.run("reaction aos_export " + ids("Application", find("Demo App")) + " \"Demo package\" 10");
  }

  @AfterAll
  static void stop() {
    session.close();
  }

  @Test
  @Order(1)
  void exportWritesTheApplicationAndItsObjectsToAPackage() {
    // The six items are the application plus the five objects added to it.
    assertTrue(zip.matches("\\{exportZipId: \\d+, exportZipName: \"Demo package\", exportLogId: \\d+, exportLogName: "
      + "\"Demo package log\", .*numberOfProblems: 0, problemsList: \\[\\], totalItems: 6, numberOfExported: 6}"), zip);
    assertEquals(1, activities("EXPORT"));
  }

  @Test
  @Order(2)
  void inspectCountsWhatAnImportWouldUpdate() throws Exception {
    // All six already exist, so inspect counts them as updates; the following snapshot check shows
    // that inspecting changed nothing.
    assertTrue(session.run("reaction aos_inspect " + doc("exportZipId")).startsWith("{success: 1, value: {summary: "
      + "\"6 objects: 0 to create, 6 to update, 0 failing\", numExpected: 6, numFailed: 0"));
    assertEquals(objects, session.run("select " + OBJECTS));
  }

  @Test
  @Order(3)
  void importBringsDeletedObjectsBackUnderTheirUuids() throws Exception {
    for (String selection : deletions) {
      assertTrue(session.run("action " + selection + " {\"name\":\"delete\"}").contains("numErrors: 0"));
    }
    // Confirms the deletions really emptied the selection before the import is run.
    assertTrue(!session.run("select " + OBJECTS).contains("Demo"));
    String result = session.run("reaction aos_import " + doc("exportZipId"));
    // The idList pattern, one id followed by exactly five more, demands six ids, one for each
    // imported object.
    assertTrue(result.matches("\\{success: 1, value: \\{applicationName: \"Demo App\", .*numExpected: 6, numFailed: 0, "
      + "numImported: 6, .*logName: \"Demo package import log\", .*idList: \\[\\d+(, \\d+){5}]}, error: null}"), result);
    assertEquals(objects, session.run("select " + OBJECTS));
  }

  @Test
  @Order(4)
  void aDamagedOrEmptyPackageGivesTheFailure() throws Exception {
    // The log's id is passed where a package id is expected, which must give the invalidPackage
    // failure; an export whose type list is empty gives a package with no objects.
    assertTrue(session.run("reaction aos_import " + doc("exportLogId"))
      .startsWith("{success: 0, failureType: \"invalidPackage\", error: \"The package Demo package log can't be read"));
    String empty = session.run("reaction aos_export [{\"label\":\"type\",\"value\":[]}] \"Nothing\" 10");
    assertEquals("{success: 0, failureType: \"invalidPackage\", error: \"The package Nothing holds no objects\"}",
      session.run("reaction aos_inspect " + value(empty, "exportZipId")));
  }

  @Test
  @Order(5)
  void aFreshStartImportsThePackageWithEncryptedParameters() throws Exception {
    // The application's uuid is read from the snapshot before the host stops, because the
    // parameters line is keyed on it, as in "<uuid>.description=customized".
    String app = value(objects, "uuid: \"([^\"]+)\", name: \"Demo App");
    session.close();
    // The file is a random 12-byte nonce followed by the AES-GCM ciphertext with a 128-bit tag,
    // under a key that is the SHA-256 of a fixed string; it is written while the host is stopped.
    byte[] nonce = new byte[12];
    new SecureRandom().nextBytes(nonce);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
      .digest("torneno-local/ENCRYPTED_FILE".getBytes(StandardCharsets.UTF_8)), "AES"), new GCMParameterSpec(128, nonce));
    byte[] text = cipher.doFinal((app + ".description=customized").getBytes(StandardCharsets.UTF_8));
    byte[] file = Arrays.copyOf(nonce, nonce.length + text.length);
    System.arraycopy(text, 0, file, nonce.length, text.length);
    Files.write(dir.resolve("docs/custom.enc"), file);
    session = start();
    // After the restart the new document appears as "custom" in the folder contents, and its id is
    // taken from there.
    String custom = value(session.run("select [{\"label\":\"contents\",\"value\":[{\"id\":{\"#type\":\"Folder\",\"value\":4}}]}]"),
      "id: (\\d+), uuid: \"[^\"]+\", name: \"custom\"");
    // The document's id goes in as an extra argument to import; the description read afterwards
    // shows the parameter was applied.
    assertTrue(session.run("reaction aos_import " + doc("exportZipId") + " " + custom)
      .contains("applicationName: \"Demo App\", secondaryPackageName: null, parametersFileName: \"custom\""));
    assertEquals(objects, session.run("select " + OBJECTS));
    assertEquals("1 available, 1 shown\n{description: \"customized\"}",
      session.run("select " + ids("Application", find("Demo App")) + " {\"properties\":[\"description\"]}"));
    // Two imports are expected, because the one from the third check was logged in the same
    // database.
    assertEquals(2, activities("IMPORT"));
  }

  private static HostSession start() throws Exception {
    // Both settings point into the shared temp directory, so a second start sees the same database
    // and documents.
    return HostSession.start("db.url=jdbc:h2:file:" + dir.resolve("db"), "content.documents.dir=" + dir.resolve("docs"));
  }

  private static String create(String type, String value) throws Exception {
    // Returns what HostSession.value extracts from the create action's result, which the callers
    // use as the new object's id.
    return HostSession.value(session.run("action null {\"name\":\"create\",\"type\":\"type!" + type + "\",\"value\":" + value + "}"));
  }

  /**
   * Takes type and id in pairs; an odd count throws on the i + 1 index. For example,
   * ids("Constant", "7") gives [{"label":"id","value":[{"#type":"Constant","value":7}]}].
   */
  private static String ids(String... typesAndIds) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < typesAndIds.length; i += 2) {
      sb.append(i == 0 ? "" : ",").append("{\"#type\":\"").append(typesAndIds[i]).append("\",\"value\":").append(typesAndIds[i + 1]).append('}');
    }
    return "[{\"label\":\"id\",\"value\":[" + sb + "]}]";
  }

  private static String find(String name) throws Exception {
    // Selects every object of type 86 and returns the id of the one with this name, failing the
    // check if there is none.
    return value(session.run("select [{\"label\":\"type\",\"value\":[86]}]"), "id: (\\d+), uuid: \"[^\"]+\", name: \"" + name + "\"");
  }

  private static String doc(String key) {
    return value(zip, key);
  }

  /**
   * A key that contains "(" is used as a whole pattern with its own group; any other key becomes
   * key + ": (\d+)". For example, "exportZipId" matches "exportZipId: 42" and gives "42". Only the
   * first match counts, and a miss fails the check with the text as its message.
   */
  private static String value(String text, String key) {
    Matcher m = Pattern.compile(key.contains("(") ? key : key + ": (\\d+)").matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  private static int activities(String action) {
    // Counts activity rows for this action straight from the program's DataSource bean.
    return new JdbcTemplate(session.bean(DataSource.class))
      .queryForObject("select count(*) from ix_activity where action = ?", Integer.class, action);
  }
}
