/*
 * Drives the select command, and a few actions, of one HostSession against objects that start
 * creates once for the whole class, and checks the exact text each reply prints. Each command
 * passes through run, which swaps single quotes for double ones, so the helpers ids, contents and
 * typeIds build selection and criteria JSON with single quotes. The ids that create returns are
 * kept in static fields and spliced into later selections. Objects a test creates stay in the
 * session for the tests after it. One test instead starts two separate JVMs over a file database
 * to check what survives a restart.
 */
package com.torneno.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.host.HostSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The selection and query jobs (select), typed at the start over objects made in the same run;
 * JSON is written with ' for ".
 */
class SelectionJobsTest {
  /**
   * Property list most selects pass, so every row prints as {name: ..., type: ...}.
   */
  private static final String NAMES = "'properties':['name','type']";
  private static HostSession session;
  /**
   * Ids of the objects start creates, kept as text so they can be spliced straight into selection
   * JSON.
   */
  private static String rules;
  private static String rule;
  private static String folder;
  private static String center;
  private static String pmFolder;
  private static String model;
  private static String feed;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    // The processes file gives two instances, the first with admin and the second with jane in the
    // last field; the creator criteria test expects Run One but not Run Two for admin.
    Path processes = Files.writeString(dir.resolve("processes"), "process.1=Run One||active|admin\nprocess.2=Run Two||active|jane\n");
    session = HostSession.start("process.instances.file=" + processes);
    // Order matters here: each child's parent field takes the id its parent's create returned, so
    // rules comes before rule and center before folder.
    rules = create("RulesFolder", "{'name':'Kit','description':'d','parent':null}");
    rule = create("ContentRule", "{'name':'addOne','description':'d','parentId':" + rules
      + ",'expression':'ri!x + 1','preferredEditor':'','inputs':[{'name':'x','typeId':1}]}");
    center = create("KnowledgeCenter", "{'name':'Center','description':'d'}");
    folder = create("Folder", "{'name':'Docs','description':'d','parent':" + center + "}");
    create("ContentDocument", "{'name':'readme','description':'d','parentId':" + folder + ",'contentId':null}");
    pmFolder = create("ProcessModelFolder", "{'name':'Flows','description':'d','parent':1}");
    model = create("ProcessModel", "{'name':'Model A','description':'d','parentId':" + pmFolder + ",'pvs':null,'startFormExpr':null}");
    feed = create("Feed", "{'name':'News','description':'d','showInCatalog':true}");
    create("Site", "{'name':'Portal','description':'d'}");
    create("TempoReport", "{'name':'Sales','description':'d','taskReport':false,'uiExpr':'1','urlStub':'sales'}");
    create("TaskReport", "{'name':'Tasks','description':'d','taskReport':true,'uiExpr':'1','urlStub':'tasks'}");
    create("RecordType", "{'#type':'DesignerDtoRecordType','name':'Orders','description':'d','urlStub':'orders',"
      + "'roleMap':{'#type':'Map','value':{'isPublic':true}},'userFilter':[]}");
    create("DataType", "{'#type':'DataType','name':'Person','qualifiedName':'{urn:sel}Person','base':36,'description':'d',"
      + "'instanceProperties':[{'name':'age','instanceType':1}]}");
  }

  @AfterAll
  static void stop() {
    session.close();
  }

  private static String run(String line) throws Exception {
    // Swapping every ' for " lets JSON sit in Java strings without escapes; as a result no value
    // can hold a literal apostrophe.
    return session.run(line.replace('\'', '"'));
  }

  private static String create(String type, String value) throws Exception {
    // Runs create with a null selection and keeps what HostSession.value takes from the reply,
    // which the tests then use as the new object's id.
    return HostSession.value(run("action null {'name':'create','type':'type!" + type + "','value':" + value + "}"));
  }

  private static String select(String selection, String options) throws Exception {
    return run("select " + selection + " {" + options + "}");
  }

  private static String ids(String... typesAndIds) {
    // Pairs of type and id become one id label, so ids("Feed", "5", "Group", "3") gives
    // [{'label':'id','value':[{'#type':'Feed','value':5},{'#type':'Group','value':3}]}]; an odd
    // number of arguments throws on typesAndIds[i + 1].
    StringBuilder sb = new StringBuilder("[{'label':'id','value':[");
    for (int i = 0; i < typesAndIds.length; i += 2) {
      sb.append(i == 0 ? "" : ",").append("{'#type':'").append(typesAndIds[i]).append("','value':").append(typesAndIds[i + 1]).append('}');
    }
    return sb.append("]}]").toString();
  }

  private static String contents(String type, String id) {
    // One contents label over a single container, so contents("Folder", "7") selects what folder 7
    // holds.
    return "[{'label':'contents','value':[{'#type':'" + type + "','value':" + id + "}]}]";
  }

  private static String typeIds(String ids) {
    // Keeps rows whose typeId is in the list, which is given as comma-separated text, so "23,87"
    // becomes an Integer?list of [23,87].
    return "{'field':'typeId','operator':'in','value':{'#type':'Integer?list','value':[" + ids + "]}}";
  }

  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  @Test
  void typesListEngineAndEntityBackedObjectsPagedAndSorted() throws Exception {
    // With sort 'name' and ascending 0 the rows run in descending name order (Portal, Orders,
    // News, Model A). startIndex 3 and batchSize 4 cut out a page of four rows, and the header
    // counts all ten matches before the page is taken.
    assertEquals("10 available, 4 shown\n{name: \"Portal\", type: Site}\n{name: \"Orders\", type: RecordTypeId}\n"
      + "{name: \"News\", type: Feed}\n{name: \"Model A\", type: ProcessModel}",
      select("[{'label':'type','value':[85,39,19,12,23,26,87,236,218,220,228,232]}]",
        "'sort':'name','ascending':0,'startIndex':3,'batchSize':4," + NAMES));
    // Designers is not made in start, so this expects the session to hold that group already.
    assertTrue(select("[{'label':'type','value':[5,80]}]", NAMES).contains("{name: \"Designers\", type: Group}\n{name: \"Person\", type: Datatype}"));
  }

  @Test
  void idsAndUuidsSelectTheirObjects() throws Exception {
    assertEquals("3 available, 3 shown\n{name: \"addOne\"}\n{name: \"Model A\"}\n{name: \"News\"}",
      select(ids("FreeformRule", rule, "ProcessModel", model, "Feed", feed), "'properties':['name']"));
    // The uuid read from one select is fed back through a uuid label that names its type as
    // type!Feed.
    String uuid = find("uuid: \"([^\"]+)\"", select(ids("Feed", feed), "'properties':['uuid']"));
    assertEquals("1 available, 1 shown\n{id: " + feed + ", name: \"News\"}",
      select("[{'label':'uuid','value':[{'uuid':'" + uuid + "','type':'type!Feed'}]}]", "'properties':['id','name']"));
    // An id label and a uuid label in one selection give the rows of both.
    assertEquals("2 available, 2 shown\n{name: \"Designers\"}\n{name: \"Quick App Creators\"}", select("[{'label':'id','value':[{'#type':'Group',"
      + "'value':3}]},{'label':'uuid','value':[{'uuid':'SYSTEM_GROUP_ROLE_DESIGNERS','type':'type!Group'}]}]", "'properties':['name']"));
  }

  @Test
  void contentsOfContainersAndApplications() throws Exception {
    assertTrue(select(contents("Folder", folder), NAMES).endsWith("{name: \"readme\", type: Document}"));
    assertTrue(select(contents("KnowledgeCenter", center), NAMES).endsWith("{name: \"Docs\", type: Folder}"));
    assertTrue(select(contents("RulesFolder", rules), NAMES).endsWith("{name: \"addOne\", type: FreeformRule}"));
    // addOne holds only a capital O, so the 'includes' match on 'o' has to ignore case for addOne
    // to be kept.
    String named = select(contents("RulesFolder", rules), "'criteria':{'field':'name','operator':'includes','value':'o'}," + NAMES);
    assertTrue(named.contains("addOne") && !named.contains("Group"), named);
    assertTrue(select(contents("ProcessModelFolder", pmFolder), NAMES).endsWith("{name: \"Model A\", type: ProcessModel}"));
    create("Application", "{'name':'Shop','description':'d','urlStub':'shop'}");
    // find takes the first id in the listing for type 86, so the test expects Shop to be that
    // first row.
    String app = find("id: (\\d+)", select("[{'label':'type','value':[86]}]", "'properties':['id']"));
    // Both objects go into the application in one action, so the contents select below lists
    // exactly these two.
    assertTrue(run("action " + ids("FreeformRule", rule, "Feed", feed) + " {'name':'addToApplication','appId':" + app + "}")
      .startsWith("{success: 1"));
    assertEquals("2 available, 2 shown\n{name: \"addOne\", type: FreeformRule}\n{name: \"News\", type: Feed}",
      select(contents("Application", app), NAMES));
  }

  @Test
  void versionsOfARuleAndAProcessModel() throws Exception {
    String props = "'properties':['name','versionId','numberOfVersions']";
    assertEquals("1 available, 1 shown\n{name: \"addOne\", versionId: 0, numberOfVersions: 1}",
      select("[{'label':'versions','value':[{'#type':'FreeformRule','value':" + rule + "}]}]", props));
    // A process model that was just made already lists two versions, and the first row carries
    // versionId 1.
    assertTrue(select("[{'label':'versions','value':[{'#type':'ProcessModel','value':" + model + "}]}]", props)
      .startsWith("2 available, 2 shown\n{name: \"Model A\", versionId: 1, numberOfVersions: 2}"));
  }

  @Test
  void criteriaTurnUserNamesIntoUserIds() throws Exception {
    // Creator criterion whose value is a user name, filled in with String.format.
    String creator = "{'field':'creator','operator':'=','value':{'#type':'User','value':'%s'}}";
    // Run One appears because the processes file names admin for it, and Run Two, named for jane,
    // is left out; the other three rows are objects that start made.
    assertEquals("4 available, 4 shown\n{name: \"Model A\", type: ProcessModel}\n{name: \"News\", type: Feed}\n"
      + "{name: \"Run One\", type: Process}\n{name: \"Sales\", type: TempoReport}",
      select("null", "'criteria':{'and':[" + typeIds("23,24,87,218") + "," + String.format(creator, "admin") + "]}," + NAMES));
    // A user name no one holds matches nothing and gives an empty result rather than an error.
    assertEquals("0 available, 0 shown",
      select("null", "'criteria':{'and':[" + typeIds("23,87,218") + "," + String.format(creator, "nobody") + "]}," + NAMES));
  }

  @Test
  void usersKeepTheirIdsAfterARestart(@TempDir Path dir) throws Exception {
    // Both JVMs read this settings file: two users and an H2 database in a file under the temp
    // folder, so data written by the first run is there for the second.
    Path settings = Files.writeString(dir.resolve("settings"), "user.admin=A|a|sysadmin\nuser.jane=J|j|plain\ndb.url=jdbc:h2:file:" + dir.resolve("db"));
    String feeds = "select null {'criteria':{'and':[" + typeIds("87") + "," + "{'field':'creator','operator':'=','value':{'#type':'User','value':'jane'}}]},"
      + "'properties':['name','creator']}";
    // The first JVM, signed in as jane, creates the feed Mine; its output is ignored.
    restart(settings, "jane", "action null {'name':'create','type':'type!Feed','value':{'name':'Mine','description':'d','showInCatalog':true}}");
    // A second JVM, signed in as admin, finds the feed by jane as creator and prints that creator
    // back as "jane".
    assertTrue(restart(settings, "admin", feeds).contains("1 available, 1 shown\n{name: \"Mine\", creator: \"jane\"}"));
  }

  private static String restart(Path settings, String user, String line) throws Exception {
    // Launches HostStart with this JVM's java binary and class path, and discards stderr so that
    // only stdout is read.
    Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
      System.getProperty("java.class.path"), "com.torneno.host.HostStart", "--settings", settings.toString(), "--user", user).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    start.getOutputStream().write(line.replace('\'', '"').getBytes());
    // Closing stdin ends the child's input after the one line; readAllBytes then reads stdout
    // until the child closes it.
    start.getOutputStream().close();
    return new String(start.getInputStream().readAllBytes());
  }

  @Test
  void keywordSearchOrdersRowsByRelevanceTier() throws Exception {
    create("Constant", "{'name':'SIZE','description':'d','parentId':" + rules + ",'returnType':1,'value':7,'multiple':false}");
    // The expected order puts names that start with the search text (Sales, SIZE) before names
    // that only contain it (Docs, News, Tasks). Each group is sorted by name with case ignored,
    // which is why Sales comes before SIZE.
    assertEquals("5 available, 5 shown\n{name: \"Sales\"}\n{name: \"SIZE\"}\n{name: \"Docs\"}\n{name: \"News\"}\n{name: \"Tasks\"}",
      select("null", "'search':'s','criteria':" + typeIds("12,40,87,218,220") + ",'properties':['name']"));
    // The same order holds for a type selection: Tasks starts with t, and Portal only contains it.
    assertEquals("2 available, 2 shown\n{name: \"Tasks\"}\n{name: \"Portal\"}",
      select("[{'label':'type','value':[87,236,220]}]", "'search':'t','properties':['name']"));
  }

  @Test
  void localIdMapGroupsIdsByType() throws Exception {
    // With localIdMap set, the reply groups the selected ids by kind under keys such as content,
    // tempoFeed and datatype.
    String map = select("[{'label':'type','value':[39,80,87]}]", "'localIdMap':1");
    assertTrue(map.contains("content=[" + rule + "]") && map.contains("tempoFeed=[" + feed + "]") && map.contains("datatype=["), map);
  }

  @Test
  void listFacadeOfAJobSeesOneRowPerObject() throws Exception {
    // getTestData accepts only one object, so a selection of two ends in an exception line.
    assertEquals("error: AppianObjectRuntimeException: APPIAN_OBJECT_ERROR: Invalid parameter - can only get TestData for one object",
      run("action " + ids("FreeformRule", rule, "ProcessModel", model) + " {'name':'getTestData'}"));
  }

  @Test
  void constantValuesAreValidatedScalarAndList() throws Exception {
    String constant = "{'name':'%s','description':'d','parentId':" + rules + ",'returnType':%d,'value':%s,'multiple':%b}";
    HostSession.value(run("action null {'name':'create','type':'type!Constant','value':" + String.format(constant, "ONE", 3, "'x'", false) + "}"));
    HostSession.value(run("action null {'name':'create','type':'type!Constant','value':"
      + String.format(constant, "TWO", 1, "{'#type':'Integer?list','value':[1,2]}", true) + "}"));
    HostSession.value(run("action null {'name':'create','type':'type!Constant','value':" + String.format(constant, "NONE", 3, "[]", true) + "}"));
    // A value that does not parse as the return type is refused with an exception that names the
    // value.
    assertEquals("error: IllegalArgumentException: abc is not a valid value for Integer",
      run("action null {'name':'create','type':'type!Constant','value':" + String.format(constant, "BAD", 1, "'abc'", false) + "}"));
    assertTrue(run("action null {'name':'create','type':'type!Constant','value':" + String.format(constant, "BADS", 1, "[1,'x']", true) + "}")
      .endsWith(" is not a valid value for Integer?list"));
    // An empty list is still refused when the return type cannot form an array constant.
    assertEquals("error: IllegalArgumentException: Invalid array constant type: Boolean",
      run("action null {'name':'create','type':'type!Constant','value':" + String.format(constant, "FLAGS", 25, "[]", true) + "}"));
  }

  @Test
  void unknownTypeAndEmptySelectionGiveTheProgramsAnswer() throws Exception {
    // An unknown type number gives an exception line, not an empty result.
    assertEquals("error: AppianObjectRuntimeException: APPIAN_OBJECT_ERROR: Invalid type null (null)",
      select("[{'label':'type','value':[999]}]", ""));
    // An empty selection, and an id that matches no object, both give zero rows.
    assertEquals("0 available, 0 shown", select("[]", ""));
    assertEquals("0 available, 0 shown", select(ids("Feed", "999"), ""));
  }

  @Test
  void unionOfTypesAndContentsKeepsBoth() throws Exception {
    // substring(1) drops the leading [ of the contents label so both labels join in one array,
    // [{'label':'type','value':[87]},{'label':'contents',...}]; the reply is the union of the two.
    assertEquals("2 available, 2 shown\n{name: \"Model A\"}\n{name: \"News\"}",
      select("[{'label':'type','value':[87]}," + contents("ProcessModelFolder", pmFolder).substring(1), "'properties':['name']"));
  }
}
