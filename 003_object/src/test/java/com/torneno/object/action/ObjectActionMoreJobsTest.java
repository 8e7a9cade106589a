/*
 * Checks the object actions beyond create and delete through one shared HostSession over a
 * temporary documents folder: role maps and security, application contents and actions, dependents
 * and precedents, XSD import and datatype impacts, feed posts and rule test data. start writes
 * three XSD files into that folder before starting the session, and importXsd later reads them by
 * the document ids that object finds. object looks up an id and uuid by name in a type select,
 * which app and the uuid-based actions rely on. @Order fixes only the two ends: the restart test
 * runs first and replaces the shared session, the tests without @Order follow, and the jane test
 * runs last with its own session.
 */
package com.torneno.object.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.host.HostSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The object actions for security, applications, dependencies, datatypes, feeds and test data,
 * typed at the start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ObjectActionMoreJobsTest {
  /**
   * Schema template for namespace urn:t with an Address type: the first %s adds elements after
   * city inside Address, and the second adds complex types after Address.
   */
  private static final String XSD = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:t\""
    + " xmlns:t=\"urn:t\"><xsd:complexType name=\"Address\"><xsd:sequence><xsd:element name=\"city\" type=\"xsd:string\"/>%s"
    + "</xsd:sequence></xsd:complexType>%s</xsd:schema>";
  /**
   * How an administrator entry for group 10 prints in role-map replies; the role-map tests count
   * and match it.
   */
  private static final String ADMIN_10 = "RoleMapEntry{roleName: \"administrator\", userOrGroup: 10, inherited: 0}";
  /**
   * Selects every content document, naming the type as type!ContentDocument rather than by number.
   */
  private static final String DOCUMENTS = "select [{\"label\":\"type\",\"value\":[\"type!ContentDocument\"]}]";
  /**
   * Passed to each start as content.documents.dir; the XSD files written there show up as
   * documents named after each file without its extension.
   */
  private static Path docs;
  private static HostSession session;
  /**
   * Reply of the one importXsd of people, filled in by datatypes on first use and shared by the
   * tests that run later.
   */
  private static String datatypes;

  @BeforeAll
  static void start() throws Exception {
    docs = Files.createTempDirectory("xsd");
    // people.xsd defines Address plus a Person whose home element has type Address.
    Files.writeString(docs.resolve("people.xsd"), String.format(XSD, "", "<xsd:complexType name=\"Person\"><xsd:sequence>"
      + "<xsd:element name=\"home\" type=\"t:Address\"/></xsd:sequence></xsd:complexType>"));
    // address2.xsd defines Address alone with an extra zip element; importing it later leaves
    // Person pointing at a deactivated Address.
    Files.writeString(docs.resolve("address2.xsd"), String.format(XSD, "<xsd:element name=\"zip\" type=\"xsd:string\"/>", ""));
    // For jpa.xsd the replace turns Address into Item, so it defines Item with city and an id
    // element whose appinfo carries a jpa @Id annotation.
    Files.writeString(docs.resolve("jpa.xsd"), String.format(XSD, "<xsd:element name=\"id\" type=\"xsd:int\"><xsd:annotation>"
      + "<xsd:appinfo source=\"jpa\">@Id</xsd:appinfo></xsd:annotation></xsd:element>", "").replace("Address", "Item"));
    session = HostSession.start("content.documents.dir=" + docs);
  }

  @AfterAll
  static void stop() {
    session.close();
  }

  private static String run(String line) throws Exception {
    // Lines go through as written, so the JSON here uses escaped double quotes.
    return session.run(line);
  }

  private static String create(String type, String value) throws Exception {
    return HostSession.value(run("action null {\"name\":\"create\",\"type\":\"type!" + type + "\",\"value\":" + value + "}"));
  }

  /**
   * A rule with one input x under folder. expression is placed inside a JSON string without
   * escaping, so it must contain no double quotes.
   */
  private static String rule(String name, String folder, String expression) throws Exception {
    return create("ContentRule", "{\"name\":\"" + name + "\",\"description\":\"\",\"parentId\":" + folder + ",\"expression\":\""
      + expression + "\",\"preferredEditor\":\"\",\"inputs\":[{\"name\":\"x\",\"typeId\":1}]}");
  }

  private static String folder(String name) throws Exception {
    return create("RulesFolder", "{\"name\":\"" + name + "\",\"description\":\"\",\"parent\":null}");
  }

  /** The selection of these objects, given as type, id, type, id, ... */
  private static String ids(String... typesAndIds) {
    // For example, ids("Group", "10") gives
    // [{"label":"id","value":[{"#type":"Group","value":10}]}].
    StringBuilder sb = new StringBuilder("[{\"label\":\"id\",\"value\":[");
    for (int i = 0; i < typesAndIds.length; i += 2) {
      sb.append(i == 0 ? "" : ",").append("{\"#type\":\"").append(typesAndIds[i]).append("\",\"value\":").append(typesAndIds[i + 1]).append('}');
    }
    return sb.append("]}]").toString();
  }

  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  /** The id and uuid of the object of that type and name. */
  private static String[] object(String type, String name) throws Exception {
    // Lists all objects of the type. The pattern relies on the default rows printing id, uuid and
    // name in that order, and it quotes the name so that its characters match literally.
    String rows = run("select [{\"label\":\"type\",\"value\":[\"type!" + type + "\"]}]");
    Matcher m = Pattern.compile("\\{id: (\\d+), uuid: \"([^\"]+)\", name: \"" + Pattern.quote(name) + "\"").matcher(rows);
    assertTrue(m.find(), rows);
    return new String[] {m.group(1), m.group(2)};
  }

  private static String app(String name) throws Exception {
    // The urlStub is the name with spaces removed and lower-cased, so "Secured App" gets
    // "securedapp"; the id is then looked up by name.
    create("Application", "{\"name\":\"" + name + "\",\"description\":\"\",\"urlStub\":\"" + name.replace(" ", "").toLowerCase() + "\"}");
    return object("Application", name)[0];
  }

  private static int count(String part, String text) {
    // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
    // the number of occurrences: count("ab", "abab") splits into three pieces and gives 2.
    return text.split(Pattern.quote(part), -1).length - 1;
  }

  @Test
  void roleMapsAreSetAndReadBackOverEachKindOfObject() throws Exception {
    String folder = folder("Secured");
    String rule = rule("securedRule", folder, "ri!x");
    String pmf = create("ProcessModelFolder", "{\"name\":\"Secured PMs\",\"description\":\"\",\"parent\":1}");
    String pm = create("ProcessModel", "{\"name\":\"Secured PM\",\"description\":\"\",\"parentId\":" + pmf + ",\"pvs\":null,\"startFormExpr\":null}");
    String feed = create("Feed", "{\"name\":\"Secured feed\",\"description\":\"\",\"showInCatalog\":true}");
    String group = create("Group", "{\"name\":\"Secured group\",\"description\":\"\",\"groupTypeId\":1,\"memberPolicyId\":1,"
      + "\"securityMapId\":1,\"viewingPolicyId\":1}");
    String site = create("Site", "{\"name\":\"Secured site\",\"description\":\"\"}");
    String report = create("TempoReport", "{\"name\":\"Secured report\",\"description\":\"\",\"taskReport\":false,\"uiExpr\":\"1\",\"urlStub\":\"sr\"}");
    // The RecordType create reply is more than a bare number, so the id is taken from its "id: "
    // field.
    String recordType = find("id: (\\d+)", create("RecordType", "{\"#type\":\"DesignerDtoRecordType\",\"name\":\"Secured RT\","
      + "\"description\":\"\",\"urlStub\":\"srt\",\"roleMap\":{\"#type\":\"Map\",\"value\":{\"isPublic\":true}},\"userFilter\":[]}"));
    // Eight objects of eight kinds, with the record type selected as RecordTypeId.
    String all = ids("RulesFolder", folder, "ProcessModelFolder", pmf, "ProcessModel", pm, "Feed", feed, "Group", group,
      "Site", site, "TempoReport", report, "RecordTypeId", recordType);
    // The pattern requires exactly eight successIds (seven, each followed by a comma, then one
    // last) and no invalid or refused ids.
    assertTrue(run("action " + all + " {\"name\":\"setRoleMap\",\"roleMap\":{\"entries\":[{\"roleName\":\"administrator\","
      + "\"userOrGroup\":{\"#type\":\"Group\",\"value\":10}}],\"inherit\":false,\"defaultForAllUsers\":\"none\"}}")
      .matches("\\{success: 1, value: \\{invalidIds: \\[\\], insufficientPrivilegesIds: \\[\\], successIds: \\[(\\d+, ){7}\\d+\\]\\}, error: null\\}"));
    String read = run("action " + all + " {\"name\":\"getRoleMap\"}");
    // Each of the eight role maps must hold the one administrator entry.
    assertEquals(8, count(ADMIN_10, read), read);
    assertTrue(read.endsWith("invalidIds: [], insufficientPrivilegesIds: []}"), read);
    // The rule is not in the setRoleMap selection; its reply lists the administrator entry among
    // its inherited role maps.
    String inherited = run("action " + ids("FreeformRule", rule) + " {\"name\":\"getRoleMap\"}");
    assertTrue(inherited.startsWith("{identifiers: [" + rule + "], inheritedIdentifiers: [" + rule + "]"), inherited);
    assertTrue(inherited.contains("inheritedRoleMaps: [RoleMapDefinition{entries: [" + ADMIN_10 + "], inherit: 0"), inherited);
    // Without the roleMap parameter the action reports that parameter missing.
    assertTrue(run("action " + all + " {\"name\":\"setRoleMap\"}").contains("Required parameter[roleMap] missing"));
  }

  /** Sets of one size come largest id first (EquivalentRoleMapSet.maxId). */
  @Test
  void equivalentRoleMapSetsGroupObjectsWithTheSameRoleMap() throws Exception {
    // f[0] and f[3] get the viewer default, and f[1] and f[2] get none.
    String[] f = {folder("Same 1"), folder("Same 2"), folder("Same 3"), folder("Same 4")};
    String roleMap = " {\"name\":\"setRoleMap\",\"roleMap\":{\"entries\":[],\"inherit\":false,\"defaultForAllUsers\":\"";
    run("action " + ids("RulesFolder", f[0], "RulesFolder", f[3]) + roleMap + "viewer\"}}");
    run("action " + ids("RulesFolder", f[1], "RulesFolder", f[2]) + roleMap + "none\"}}");
    String sets = run("action " + ids("RulesFolder", f[0], "RulesFolder", f[1], "RulesFolder", f[2], "RulesFolder", f[3])
      + " {\"name\":\"getEquivalentRoleMapSets\"}");
    // Two sets of two come back with the viewer set listed first. The alternation lets the ids
    // inside a set come in either order, and each set counts two objects of one type.
    assertTrue(sets.matches("\\{roleMap: \\[RoleMapDefinition\\{entries: \\[], inherit: 0, defaultForAllUsers: \"viewer\"}, "
      + "RoleMapDefinition\\{entries: \\[], inherit: 0, defaultForAllUsers: \"none\"}], idSet: \\[\\[(" + f[0] + ", " + f[3] + "|"
      + f[3] + ", " + f[0] + ")], \\[(" + f[1] + ", " + f[2] + "|" + f[2] + ", " + f[1] + ")]], count: \\[\\[\\{type: \\d+, count: 2}], "
      + "\\[\\{type: \\d+, count: 2}]]}"), sets);
  }

  @Test
  void setSecurityGivesAnApplicationsRoles() throws Exception {
    String app = app("Secured App");
    // setSecurity on an application, given a user, a role and a default for all users, replies
    // with value 1.
    assertEquals("{success: 1, value: 1, error: null}", run("action " + ids("Application", app) + " {\"name\":\"setSecurity\","
      + "\"listOfUserOrGroup\":{\"#type\":\"User?list\",\"value\":[\"jane\"]},\"roles\":{\"#type\":\"Text?list\",\"value\":[\"Editor\"]},"
      + "\"defaultForAllUsers\":\"Viewer\"}"));
    // A role name the action does not accept is refused by name.
    assertTrue(run("action " + ids("Application", app) + " {\"name\":\"setSecurity\",\"listOfUserOrGroup\":{\"#type\":\"User?list\","
      + "\"value\":[\"jane\"]},\"roles\":{\"#type\":\"Text?list\",\"value\":[\"Owner\"]}}").contains("Invalid role [Owner]"));
  }

  @Test
  void objectsAndContainerContentsAreAddedToAndRemovedFromAnApplication() throws Exception {
    String app = app("Members");
    String folder = folder("Member rules");
    String one = rule("memberOne", folder, "ri!x");
    String two = rule("memberTwo", folder, "ri!x");
    String feed = create("Feed", "{\"name\":\"Member feed\",\"description\":\"\",\"showInCatalog\":false}");
    // Lists the application's contents by name; the test runs it before and after the removal.
    String contents = "select [{\"label\":\"contents\",\"value\":[{\"#type\":\"Application\",\"value\":" + app + "}]}] {\"properties\":[\"name\"]}";
    assertTrue(run("action " + ids("Feed", feed) + " {\"name\":\"addToApplication\",\"appId\":" + app + "}")
      .startsWith("{success: 1, value: {addedIds: [" + feed + "], numExpected: 1, numReceived: 1}"));
    // Adding a folder's contents counts the folder and its two rules, so numAddedObjects is 3 for
    // the one object received.
    assertEquals("{success: 1, value: {numExpected: 1, numReceived: 1, numAddedObjects: 3}, error: null}",
      run("action " + ids("RulesFolder", folder) + " {\"name\":\"addContentsToApplication\",\"appId\":" + app + "}"));
    assertEquals("4 available, 4 shown\n{name: \"Member feed\"}\n{name: \"Member rules\"}\n{name: \"memberOne\"}\n{name: \"memberTwo\"}",
      run(contents));
    // Removing memberOne leaves the folder and memberTwo in the application.
    assertEquals("{success: 1, value: {removedIds: [" + one + "], failedIds: []}, error: null}",
      run("action " + ids("FreeformRule", one) + " {\"name\":\"removeFromApplication\",\"appId\":" + app + "}"));
    assertEquals("3 available, 3 shown\n{name: \"Member feed\"}\n{name: \"Member rules\"}\n{name: \"memberTwo\"}", run(contents));
    // An application id that does not exist is named in the error.
    assertTrue(run("action " + ids("FreeformRule", two) + " {\"name\":\"addToApplication\",\"appId\":99999}")
      .contains("APP_DESIGNER_APPLICATION_NOT_FOUND: 99999"));
  }

  @Test
  void associatedApplicationsAndApplicationActionsAreSet() throws Exception {
    String app = app("Actions");
    app("Associated");
    // The second application's uuid, taken from its select row, is what setAssociatedApplications
    // receives.
    String otherUuid = object("Application", "Associated")[1];
    String pmf = create("ProcessModelFolder", "{\"name\":\"Action PMs\",\"description\":\"\",\"parent\":1}");
    create("ProcessModel", "{\"name\":\"Action PM\",\"description\":\"\",\"parentId\":" + pmf + ",\"pvs\":null,\"startFormExpr\":null}");
    // Application actions refer to the process model by its uuid.
    String pm = object("ProcessModel", "Action PM")[1];
    String sel = "action " + ids("Application", app) + " ";
    assertEquals("{success: 1, value: " + app + ", error: null}", run(sel + "{\"name\":\"setAssociatedApplications\","
      + "\"associatedApplications\":{\"#type\":\"Text?list\",\"value\":[\"" + otherUuid + "\"]}}"));
    // The four Text?list parameters line up by position to describe one action, here given the
    // uuid act-1.
    assertEquals("{success: 1, value: 1, error: null}", run(sel + "{\"name\":\"setApplicationActions\",\"displayLabels\":"
      + "{\"#type\":\"Text?list\",\"value\":[\"Start\"]},\"descriptions\":{\"#type\":\"Text?list\",\"value\":[\"\"]},"
      + "\"processModelUuids\":{\"#type\":\"Text?list\",\"value\":[\"" + pm + "\"]},\"actionUuids\":{\"#type\":\"Text?list\",\"value\":[\"act-1\"]}}"));
    // Shared start of the create and update commands; each command adds its own name and label.
    String action = "action null {\"appId\":" + app + ",\"processModelUuid\":\"" + pm + "\",";
    assertEquals("{success: 1, value: 1, error: null}", run(action + "\"name\":\"createApplicationAction\",\"displayLabel\":\"Another\"}"));
    assertEquals("{success: 1, value: 1, error: null}",
      run(action + "\"name\":\"updateApplicationAction\",\"displayLabel\":\"Begin\",\"actionUuid\":\"act-1\"}"));
    // Updating with an actionUuid that no action has gives the does-not-exist reply.
    assertEquals("{success: 0, value: null, error: \"APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST\"}",
      run(action + "\"name\":\"updateApplicationAction\",\"displayLabel\":\"Begin\",\"actionUuid\":\"act-2\"}"));
  }

  @Test
  void dependentsAndPrecedentsFollowARulesReferences() throws Exception {
    String folder = folder("Related");
    String base = rule("baseRule", folder, "ri!x");
    // userRule calls baseRule. baseRule therefore gains userRule as a dependent and userRule gains
    // baseRule as a precedent, both located at rule!baseRule.
    String user = rule("userRule", folder, "rule!baseRule(ri!x) + 1");
    assertTrue(run("action " + ids("FreeformRule", base) + " {\"name\":\"dependents\",\"batchSize\":10}")
      .matches("\\[\\{id: " + base + ", .*numChildren: 1, children: \\[\\{id: " + user + ", .*location: \\[\"rule!baseRule\"], inApp: 0}]}]"));
    assertTrue(run("action " + ids("FreeformRule", user) + " {\"name\":\"precedents\",\"batchSize\":10}")
      .matches("\\[\\{id: " + user + ", .*children: \\[\\{id: " + base + ", .*hasChildren: 0, .*location: \\[\"rule!baseRule\"], inApp: 0}]}]"));
    // The opposite directions are empty: nothing uses userRule, and baseRule uses nothing.
    assertTrue(run("action " + ids("FreeformRule", user) + " {\"name\":\"dependents\",\"batchSize\":10}")
      .matches("\\[\\{id: " + user + ", .*hasChildren: 0, expanded: 0, numChildren: 0, children: \\[]}]"));
    assertTrue(run("action " + ids("FreeformRule", base) + " {\"name\":\"precedents\",\"batchSize\":10}")
      .matches("\\[\\{id: " + base + ", .*hasChildren: 0, expanded: 0, numChildren: 0, children: \\[]}]"));
  }

  /** Imports the XSD of people (Address and Person) once; gives Address's and Person's ids. */
  private static String[] datatypes() throws Exception {
    // The import runs at most once per class run, so every test that needs Address and Person sees
    // the same pair.
    if (datatypes == null) {
      datatypes = HostSession.value(run("action null {\"name\":\"importXsd\",\"docId\":" + object("ContentDocument", "people")[0] + "}"));
    }
    // The reply is a bracketed list, so "[11, 12]" becomes {"11", "12"}, the first for Address and
    // the second for Person.
    return datatypes.replaceAll("[\\[\\]]", "").split(", ");
  }

  @Test
  void importXsdMakesDatatypes() throws Exception {
    // A datatype's uuid is its qualified name.
    assertEquals(2, datatypes().length);
    assertEquals("{urn:t}Address", object("Datatype", "Address")[1]);
    assertEquals("{urn:t}Person", object("Datatype", "Person")[1]);
  }

  @Test
  void readByUuidGivesTheJpaAnnotationsTheImportKept() throws Exception {
    run("action null {\"name\":\"importXsd\",\"docId\":" + object("ContentDocument", "jpa")[0] + "}");
    // The xsd:int id element reads back with appianTypeId 1, and the @Id annotation is kept as the
    // key Id with an empty value.
    assertTrue(run("action null {\"name\":\"readByUuid\",\"type\":\"type!Datatype\",\"uuid\":\"{urn:t}Item\"}")
      .contains("{name: \"id\", appianTypeId: 1, multiple: 0, jpaAnnotations: {Id: \"\"}}"));
  }

  @Test
  void datatypeImpactsMissingDependenciesAndReferenceUpdates() throws Exception {
    String[] dt = datatypes();
    // A rule that casts to Person and is added to the People application, so it depends on Person
    // and, through Person, on Address.
    String rule = rule("newPerson", folder("Typed"), "cast(type!{urn:t}Person, ri!x)");
    String app = app("People");
    run("action " + ids("FreeformRule", rule) + " {\"name\":\"addToApplication\",\"appId\":" + app + "}");
    String impacts = run("action " + ids("Datatype", dt[1]) + " {\"name\":\"dtImpactAnalysis\"}");
    assertTrue(impacts.contains("{id: " + rule + ", uuid: \"" + object("FreeformRule", "newPerson")[1] + "\", apps: [" + app
      + "], appNames: [\"People\"], dtVersions: [\"Person\"], isReferencingDeactivatedDt: 0}"), impacts);
    String throughPerson = run("action " + ids("Datatype", dt[0]) + " {\"name\":\"dtImpactAnalysis\"}");
    // Address's impacts list Person directly and, through Person, the rule in People.
    assertTrue(throughPerson.contains("{id: " + dt[1]
      + ", uuid: \"{urn:t}Person\", apps: [], appNames: [], dtVersions: [\"Address\"], isReferencingDeactivatedDt: 0}"));
    assertTrue(throughPerson.contains("appNames: [\"People\"], dtVersions: [\"Person\"], isReferencingDeactivatedDt: 0}"), throughPerson);
    // missingDependencies lists what the app's objects need but the app lacks: Address, needed by
    // Person, and Person, needed by the rule.
    String missing = run("action null {\"name\":\"missingDependencies\",\"appId\":" + app + "}");
    assertTrue(missing.contains("{id: " + dt[0] + ", uuid: \"{urn:t}Address\", impacts: [{id: " + dt[1] + ", uuid: \"{urn:t}Person\"}]}"), missing);
    assertTrue(missing.contains("{id: " + dt[1] + ", uuid: \"{urn:t}Person\", impacts: [{id: " + rule + ", "), missing);

    // After this import, Person still refers to a deactivated Address, shown below as Address^1
    // with isReferencingDeactivatedDt 1.
    assertEquals("{success: 1, value: [], error: null}",
      run("action null {\"name\":\"importXsd\",\"docId\":" + object("ContentDocument", "address2")[0] + "}"));
    String address = object("Datatype", "Address")[0];
    assertTrue(run("action " + ids("Datatype", address) + " {\"name\":\"dtImpactAnalysis\"}").contains("{id: " + dt[1]
      + ", uuid: \"{urn:t}Person\", apps: [], appNames: [], dtVersions: [\"Address^1\"], isReferencingDeactivatedDt: 1}"));
    // updateDatatypeRefs reimports Person against the current Address: one expected, one imported
    // and none failed.
    assertTrue(run("action " + ids("Datatype", dt[1]) + " {\"name\":\"updateDatatypeRefs\"}")
      .startsWith("{success: 1, value: {numExpected: 1, numFailed: 0, numImported: 1, numWarnings: 0, logId: "));
    String person = object("Datatype", "Person")[0];
    // The Person found by name now has a larger id than Address, and its precedents include that
    // Address.
    assertTrue(Integer.parseInt(person) > Integer.parseInt(address), person + " after " + address);
    assertTrue(run("action " + ids("Datatype", person) + " {\"name\":\"precedents\",\"batchSize\":10}")
      .contains("children: [{id: " + address + ", uuid: \"{urn:t}Address\""));
  }

  @Test
  @Order(1)
  void aRestartKeepsTheDocumentsAndGivesNewObjectsFreeIds() throws Exception {
    // Runs first: it records the document list, closes the shared session and starts a new one
    // over the same folder, and every later test uses that new session.
    String documents = run(DOCUMENTS);
    session.close();
    session = HostSession.start("content.documents.dir=" + docs);
    String folder = folder("After restart");
    assertEquals(documents, run(DOCUMENTS));
    // The new folder's id must not repeat any id in the recorded document list.
    assertTrue(!documents.contains("{id: " + folder + ","), folder);
  }

  @Test
  void postToFeedAddsAnEntry() throws Exception {
    create("Feed", "{\"name\":\"Posted feed\",\"description\":\"\",\"showInCatalog\":true}");
    String feed = object("Feed", "Posted feed")[1];
    // Posting twice to one feed gives consecutive event ids.
    int first = Integer.parseInt(find("\\{eventId: (\\d+)}", run("action null {\"name\":\"postToFeed\",\"feedUuid\":\"" + feed + "\",\"message\":\"Hi\"}")));
    assertEquals("{eventId: " + (first + 1) + "}", run("action null {\"name\":\"postToFeed\",\"feedUuid\":\"" + feed + "\",\"message\":\"Again\"}"));
    // An unknown feed uuid gives an exception line that names it.
    assertEquals("error: AppianObjectRuntimeException: APPIAN_OBJECT_ERROR: The feed with uuid nope does not exist.",
      run("action null {\"name\":\"postToFeed\",\"feedUuid\":\"nope\",\"message\":\"Hi\"}"));
  }

  @Test
  void testDataIsSavedAndReadBack() throws Exception {
    String rule = rule("tested", folder("Tested"), "ri!x + 1");
    String sel = "action " + ids("FreeformRule", rule) + " ";
    // Before any save the rule has no test data and a null uuid.
    assertEquals("{success: 1, value: {uuid: null, testData: []}, error: null}", run(sel + "{\"name\":\"getTestData\"}"));
    String config = "RuleTestConfig{name: \"one\", runnable: 1, description: \"\", ruleInputTestConfigs: "
      + "[RuleInputTestConfig{param: \"x\", value: 1}], assertions: [\"fv!output = 2\"]}";
    // The saved config reads back with runnable true shown as 1 and with the rule's uuid filled
    // in.
    run(sel + "{\"name\":\"saveTestData\",\"testData\":[{\"#type\":\"RuleTestConfig\",\"name\":\"one\",\"runnable\":true,"
      + "\"description\":\"\",\"ruleInputTestConfigs\":[{\"param\":\"x\",\"value\":1}],\"assertions\":[\"fv!output = 2\"]}]}");
    assertEquals("{success: 1, value: {uuid: \"" + object("FreeformRule", "tested")[1] + "\", testData: [" + config + "]}, error: null}",
      run(sel + "{\"name\":\"getTestData\"}"));
  }

  @Test
  void anUnknownActionGivesTheProgramsErrorAndTheStartGoesOn() throws Exception {
    // An unknown action name gives an exception line, and the next select in the same session
    // still answers.
    assertEquals("error: AppianObjectRuntimeException: APPIAN_OBJECT_ERROR: Invalid actionName: bogus",
      run("action null {\"name\":\"bogus\"}"));
    assertTrue(run("select [{\"label\":\"type\",\"value\":[\"type!Group\"]}]").contains("name: \"Designers\""));
  }

  /** Runs last: a second start signs in jane for the whole program. */
  @Test
  @Order(Integer.MAX_VALUE)
  void aPlainUserMayNotSetTheRoleMapsOfWhatSheDoesNotAdminister() throws Exception {
    // In jane's own session, group 10 is refused for insufficient privileges and nothing succeeds.
    try (HostSession jane = HostSession.start("signin.user=jane")) {
      assertEquals("{success: 1, value: {invalidIds: [], insufficientPrivilegesIds: [10], successIds: []}, error: null}",
        jane.run("action " + ids("Group", "10") + " {\"name\":\"setRoleMap\",\"roleMap\":{\"entries\":[],\"inherit\":false,"
          + "\"defaultForAllUsers\":\"none\"}}"));
      String own = HostSession.value(jane.run("action null {\"name\":\"create\",\"type\":\"type!RulesFolder\",\"value\":"
        + "{\"name\":\"Janes\",\"description\":\"\",\"parent\":null}}"));
      // In one call the folder jane made succeeds, while folder 4 is refused.
      assertTrue(jane.run("action " + ids("RulesFolder", own, "Folder", "4") + " {\"name\":\"setRoleMap\",\"roleMap\":"
        + "{\"entries\":[],\"inherit\":false,\"defaultForAllUsers\":\"viewer\"}}")
        .matches("\\{success: 1, value: \\{invalidIds: \\[\\], insufficientPrivilegesIds: \\[4], successIds: \\[" + own + "]}.*"));
    }
  }
}
