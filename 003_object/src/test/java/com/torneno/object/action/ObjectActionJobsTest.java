/*
 * Exercises the create, clone, readByUuid, update and delete actions of one shared HostSession,
 * and checks each reply and what select shows afterwards. start makes a top-level Folder and a
 * top-level RulesFolder whose ids later creates use as parents. The jobs table holds one create
 * value per type together with the type select knows it by. created runs one job and turns its
 * result into the item an id label takes, and two tests run the whole table, each with its own
 * suffix. Refusals come back as {success: 0, ...} replies, and exceptions come back as a single
 * "error: Class: message" line.
 */
package com.torneno.object.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.host.HostSession;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.rules.FreeformRule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The object actions create, clone, readByUuid, update and delete, typed at the start; JSON is
 * written with ' for ".
 */
class ObjectActionJobsTest {
  private static HostSession session;
  /**
   * Ids of the top-level Folder and RulesFolder that start makes; the jobs and most tests put new
   * objects under them.
   */
  private static String folder;
  private static String rules;

  @BeforeAll
  static void start() throws Exception {
    session = HostSession.start();
    folder = create("Folder", "{'name':'Docs','description':'','parent':null}");
    rules = create("RulesFolder", "{'name':'Rules','description':'','parent':null}");
  }

  @AfterAll
  static void stop() {
    session.close();
  }

  private static String run(String line) throws Exception {
    // Every ' becomes ", so the JSON here is written with single quotes and no value may contain
    // an apostrophe.
    return session.run(line.replace('\'', '"'));
  }

  private static String create(String type, String value) throws Exception {
    return HostSession.value(run("action null {'name':'create','type':'type!" + type + "','value':" + value + "}"));
  }

  private static String id(String type, String id) {
    // A one-object id label, so id("Feed", "5") gives
    // [{'label':'id','value':[{'#type':'Feed','value':5}]}].
    return "[{'label':'id','value':[{'#type':'" + type + "','value':" + id + "}]}]";
  }

  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  private static String uuid(String type, String id) throws Exception {
    // The uuid is read from a select, not from create's reply. type must be the one select knows
    // the object by, such as FreeformRule for a rule made as ContentRule or ContentDocument for a
    // process report.
    return find("uuid: \"([^\"]+)\"", run("select " + id(type, id) + " {'properties':['uuid']}"));
  }

  private static String rule(String name, String parent) throws Exception {
    // A rule with one input x and the expression ri!x + 1, which the clone test expects the copy
    // to keep.
    return create("ContentRule", "{'name':'" + name + "','description':'d','parentId':" + parent
      + ",'expression':'ri!x + 1','preferredEditor':'','inputs':[{'name':'x','typeId':1}]}");
  }

  private static String datatype(String name) throws Exception {
    // The qualifiedName, {urn:t} followed by the name, is what readByUuid later takes as the
    // datatype's uuid.
    return create("DataType", "{'#type':'DataType','name':'" + name + "','qualifiedName':'{urn:t}" + name
      + "','base':36,'description':'d','instanceProperties':[{'name':'age','instanceType':1}]}");
  }

  private static String report(String name) throws Exception {
    // A process report in the start folder; select knows it as a ContentDocument.
    return create("DesignerDtoProcessReport", "{'name':'" + name + "','description':'d','parentId':" + folder + ",'reportType':2,'contextType':0}");
  }

  /**
   * Each create job: the type, the value ("~" is the name suffix) and the type select knows the
   * object by (null: the same).
   */
  private static String[][] jobs(String n) {
    // A new array is built on each call, so the suffix written into it below never carries over
    // into another test's table.
    String[][] jobs = {
      {"Application", "{'name':'Sales~','description':'d','urlStub':'sales~'}", null},
      {"ContentDocument", "{'name':'Notes~','description':'d','parentId':" + folder + ",'contentId':null}", null},
      {"ContentRule", "{'name':'plusOne~','description':'d','parentId':" + rules + ",'expression':'ri!x + 1','preferredEditor':'','inputs':[]}", "FreeformRule"},
      {"Folder", "{'name':'Sub~','description':'d','parent':" + folder + "}", null},
      {"DataStore", "{'name':'Store~','description':'d','dataSource':'jdbc/main'}", null},
      {"DataType", "{'#type':'DataType','name':'Order~','qualifiedName':'{urn:t}Order~','base':36,'description':'d','instanceProperties':[]}", "Datatype"},
      {"DatatypeXsdSchema", "{'name':'Order~','namespace':'urn:t','description':'d','hidden':false,'elements':[{'name':'total','appianTypeId':2,'multiple':false}]}", "Datatype"},
      {"GroupType", "{'name':'Staff~','description':'d'}", null},
      {"KnowledgeCenter", "{'name':'Library~','description':'d'}", null},
      {"ProcessModel", "{'name':'Approve~','description':'d','parentId':1,'pvs':null,'startFormExpr':null}", null},
      {"ProcessModelFolder", "{'name':'Flows~','description':'d','parent':1}", null},
      {"RecordType", "{'#type':'DesignerDtoRecordType','name':'Customer~','description':'d','urlStub':'customer~','roleMap':{'#type':'Map','value':{'isPublic':true}},'userFilter':[]}", "RecordTypeId"},
      {"QueryRule", "{'name':'byId~','description':'d','parent':" + rules + ",'preferredEditor':'','definition':'q'}", null},
      {"RulesFolder", "{'name':'More Rules~','description':'d','parent':" + rules + "}", null},
      {"Constant", "{'name':'LIMIT~','description':'d','parentId':" + rules + ",'returnType':1,'value':7,'multiple':false}", null},
      {"Feed", "{'name':'News~','description':'d','showInCatalog':true}", null},
      {"Group", "{'name':'Sellers~','groupTypeId':1,'memberPolicyId':1,'securityMapId':1,'viewingPolicyId':1}", null},
      {"DesignerDtoProcessReport", "{'name':'Open Tasks~','description':'d','parentId':" + folder + ",'reportType':2,'contextType':0}", "ContentDocument"},
      {"Site", "{'name':'Portal~','description':'d'}", null},
      {"TempoReport", "{'name':'Board~','description':'d','taskReport':false,'uiExpr':'a!x()','urlStub':'board~'}", null},
      {"TaskReport", "{'name':'Inbox~','description':'d','taskReport':true,'uiExpr':'a!x()','urlStub':'inbox~'}", null}};
    // Only the value column changes: with n = "2", 'Sales~' becomes 'Sales2' and 'sales~' becomes
    // 'sales2', while the type columns stay as they are.
    for (String[] job : jobs) {
      job[1] = job[1].replace("~", n);
    }
    return jobs;
  }

  /**
   * Runs the create job and returns the new object as select's id label takes it.
   */
  private static String created(String[] job) throws Exception {
    String value = create(job[0], job[1]);
    // For an Application the id comes from a select of type 86, taken from the row whose name
    // matches the job's; for every other type it is the first run of digits in the create reply.
    String id = job[0].equals("Application") ? find("\\{id: (\\d+), name: \"" + name(job) + "\"",
      run("select [{'label':'type','value':[86]}] {'properties':['id','name']}")) : find("(\\d+)", value);
    // A third column that is set overrides the type, so a ContentRule job with id 42 yields
    // {'#type':'FreeformRule','value':42}.
    return "{'#type':'" + (job[2] == null ? job[0] : job[2]) + "','value':" + id + "}";
  }

  private static String name(String[] job) {
    // Takes the first 'name':'...' pair of the value; the '#type' entry that opens DataType values
    // does not match.
    return find("'name':'([^']+)'", job[1]);
  }

  @Test
  void createMakesEachTypeThatSelectThenFinds() throws Exception {
    for (String[] job : jobs("")) {
      // A job whose id or select type is wrong fails here, with the job's type at the head of the
      // message.
      String found = run("select [{'label':'id','value':[" + created(job) + "]}] {'properties':['name']}");
      assertTrue(found.contains("{name: \"" + name(job) + "\"}"), job[0] + ": " + found);
    }
  }

  @Test
  void deleteRemovesSeveralObjectsInOneCallAndCountsFailedAndNotFoundOnes() throws Exception {
    List<String> objects = new ArrayList<>();
    for (String[] job : jobs("2")) {
      // Jobs that select knows as Datatype are left out of the objects; a datatype made below
      // takes their place in the delete selection.
      if (job[2] == null || !job[2].equals("Datatype")) {
        objects.add(created(job));
      }
    }
    String type = datatype("Gone");
    // Full gets a child rule, kept, so deleting Full fails and the child survives.
    String full = create("RulesFolder", "{'name':'Full','description':'','parent':null}");
    String kept = rule("kept", full);
    String twice = rule("twice", rules);
    // A create that carries twice's existing id and uuid acts on that rule instead of making a new
    // one, which leaves twice with a second version for the versions label below.
    run("action null {'name':'create','type':'type!ContentRule','value':{'id':" + twice + ",'uuid':'" + uuid("FreeformRule", twice)
      + "','name':'twice','description':'v2','parentId':" + rules + ",'expression':'ri!x','preferredEditor':'','inputs':null}}");
    // Kept so the test can check after the delete that none of the table's objects remain.
    String selection = "[{'label':'id','value':[" + String.join(",", objects) + "]}]";
    int n = objects.size();
    // Of the n + 4 objects, n come from the table, one is the datatype, one is Full, and the
    // remaining two are the versions of twice. All but Full are deleted, so numDeleted is n + 3
    // and Full is the one failure, with status 3.
    assertEquals("{numObjects: " + (n + 4) + ", numDeleted: " + (n + 3) + ", numErrors: 1, failedIds: [" + full
      + "], failedMessages: [\"Content " + full + " has children\"], failedStatusCodes: [3]}",
      run("action [{'label':'id','value':[" + String.join(",", objects) + ",{'#type':'Datatype','value':" + type + "},{'#type':'RulesFolder','value':"
        + full + "}]},{'label':'versions','value':[{'#type':'FreeformRule','value':" + twice + "}]}] {'name':'delete'}"));
    assertEquals("0 available, 0 shown", run("select " + selection));
    assertEquals("0 available, 0 shown", run("select " + id("FreeformRule", twice)));
    // The datatype is checked by name in a type select rather than by id.
    assertFalse(run("select [{'label':'type','value':[80]}] {'properties':['name']}").contains("Gone"));
    // kept still exists because the delete of its folder failed.
    assertTrue(run("select " + id("FreeformRule", kept)).startsWith("1 available"));
  }

  @Test
  void cloneMakesANewObjectWithTheSourcesContent() throws Exception {
    // The ContentService bean reads stored versions directly, so the content of the copies is
    // checked apart from the select output.
    ContentService content = session.bean(ContentService.class);
    String rule = rule("double", rules);
    // Clone takes the source id and a value with the copy's name, description and parent, and
    // replies with the new id.
    String copy = HostSession.value(run("action null {'name':'clone','type':'type!Rule','id':" + rule
      + ",'value':{'name':'doubleCopy','description':'copy','parent':" + rules + "}}"));
    assertNotEquals(rule, copy);
    assertEquals("ri!x + 1", ((FreeformRule) content.getVersion(Long.valueOf(copy), ContentConstants.VERSION_CURRENT)).getDefinition());
    String query = create("QueryRule", "{'name':'lookup','description':'d','parent':" + rules + ",'preferredEditor':'','definition':'q'}");
    String queryCopy = HostSession.value(run("action null {'name':'clone','type':'type!QueryRule','id':" + query
      + ",'value':{'name':'lookupCopy','description':'copy','parent':" + rules + "}}"));
    assertEquals("q", content.getVersion(Long.valueOf(queryCopy), ContentConstants.VERSION_CURRENT).getAttributes().get("definition"));
    String constant = create("Constant", "{'name':'MAX','description':'d','parentId':" + rules + ",'returnType':1,'value':10,'multiple':false}");
    // Here the value also repeats the source id, unlike the rule and query clones above.
    String constantCopy = HostSession.value(run("action null {'name':'clone','type':'type!Constant','id':" + constant
      + ",'value':{'id':" + constant + ",'name':'MAX2','description':'copy','parentId':" + rules + "}}"));
    // The constant's value comes back as a Long, so it is compared with 10L rather than 10.
    assertEquals(10L, content.getVersion(Long.valueOf(constantCopy), ContentConstants.VERSION_CURRENT).getAttributes().get("value"));
    String report = report("Late Tasks");
    String reportCopy = HostSession.value(run("action null {'name':'clone','type':'type!DesignerDtoProcessReport','id':" + report
      + ",'value':{'id':" + report + ",'name':'Late Tasks 2','description':'copy','parentId':" + folder + "}}"));
    // The copy's uuid is looked up under ContentDocument, then read back as a
    // DesignerDtoProcessReport.
    assertTrue(run("action null {'name':'readByUuid','type':'type!DesignerDtoProcessReport','uuid':'" + uuid("ContentDocument", reportCopy) + "'}")
      .contains("name: \"Late Tasks 2\", description: \"copy\", reportType: 2"));
    String type = datatype("Item");
    // The datatype clone passes datatypeId along with its own namespace and elements. Only a
    // differing id is checked here, and the copy is then read back by its qualified name.
    assertNotEquals(type, HostSession.value(run("action null {'name':'clone','type':'type!Datatype','id':" + type
      + ",'value':{'datatypeId':" + type + ",'name':'ItemCopy','namespace':'urn:t','description':'copy','elements':"
      + "[{'name':'age','appianTypeId':1,'multiple':false}]}}")));
    assertTrue(run("action null {'name':'readByUuid','type':'type!Datatype','uuid':'{urn:t}ItemCopy'}")
      .contains("elements: [DatatypeXsdElement{name: \"age\", appianTypeId: 1"));
  }

  @Test
  void readByUuidReadsAFeedAReportAProcessReportAndADatatype() throws Exception {
    String feed = create("Feed", "{'name':'Alerts','description':'d','showInCatalog':true}");
    String board = create("TempoReport", "{'name':'Stats','description':'d','taskReport':false,'uiExpr':'a!y()','urlStub':'stats'}");
    String report = report("Due Tasks");
    datatype("Box");
    // Each row holds a type, a uuid and the expected start of the value. A datatype's uuid is its
    // qualified name, and the last row, with no prefix, asks for a uuid no object has.
    String[][] reads = {{"Feed", uuid("Feed", feed), "DesignerDtoFeed{id: " + feed + ", "},
      {"TempoReport", uuid("TempoReport", board), "DesignerDtoReport{id: " + board + ", "},
      {"DesignerDtoProcessReport", uuid("ContentDocument", report), "DesignerDtoProcessReport{id: " + report + ", "},
      {"Datatype", "{urn:t}Box", "DatatypeXsdSchema{datatypeId: "}, {"Feed", "none", null}};
    for (String[] read : reads) {
      String result = run("action null {'name':'readByUuid','type':'type!" + read[0] + "','uuid':'" + read[1] + "'}");
      // A missing object gives a {success: 0} reply with a does-not-exist code, not an exception
      // line.
      assertTrue(read[2] == null ? result.equals("{success: 0, value: null, error: \"APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST\"}")
        : HostSession.value(result).startsWith(read[2]), result);
    }
  }

  @Test
  void updateChangesAnApplicationAndADatatype() throws Exception {
    create("Application", "{'name':'Hr','description':'d','urlStub':'hr'}");
    // The application id comes from the select row named Hr, since the create reply is not used
    // for it.
    String app = find("\\{id: (\\d+), name: \"Hr\"", run("select [{'label':'type','value':[86]}] {'properties':['id','name']}"));
    // update replies with the object's id; published true reads back as 1.
    assertEquals(app, HostSession.value(run("action " + id("Application", app) + " {'name':'update','updates':{'name':'People','description':'staff','published':true}}")));
    assertEquals("1 available, 1 shown\n{name: \"People\", description: \"staff\", published: 1}",
      run("select " + id("Application", app) + " {'properties':['name','description','published']}"));
    String type = datatype("Shelf");
    assertEquals(type, HostSession.value(run("action " + id("Datatype", type) + " {'name':'update','updates':{'description':'new','hidden':true}}")));
    assertEquals("1 available, 1 shown\n{description: \"new\", hidden: 1}", run("select " + id("Datatype", type) + " {'properties':['description','hidden']}"));
    // Updating an id that has no object gives the does-not-exist reply.
    assertEquals("{success: 0, value: null, error: \"APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST\"}",
      run("action " + id("Application", "999") + " {'name':'update','updates':{'name':'X'}}"));
  }

  @Test
  void aDataStoreKeepsItsDescription() throws Exception {
    String store = create("DataStore", "{'name':'Archive','description':'ds','dataSource':'jdbc/main'}");
    assertEquals("1 available, 1 shown\n{description: \"ds\"}", run("select " + id("DataStore", store) + " {'properties':['description']}"));
  }

  @Test
  void aDuplicateNameAMissingParentOrAnEmptyNameGivesTheProgramsError() throws Exception {
    // These two creates, together with the RulesFolder named Rules from start, are what the
    // duplicate cases below collide with.
    create("GroupType", "{'name':'Crew','description':''}");
    create("DataStore", "{'name':'Ledger','dataSource':'jdbc/main'}");
    // LEDGER differs from Ledger only in case yet still counts as a duplicate. Parent 999 names no
    // folder, and an empty name is refused for a process report.
    String[][] cases = {{"RulesFolder", "{'name':'Rules','description':'','parent':null}", "APP_DESIGNER_DUPLICATE_NAME: Rules"},
      {"GroupType", "{'name':'Crew','description':''}", "APP_DESIGNER_GROUP_TYPE_DUPLICATE_NAME"},
      {"DataStore", "{'name':'LEDGER','dataSource':'jdbc/main'}", "DATA_STORE_DUPLICATE_NAME: LEDGER"},
      {"RulesFolder", "{'name':'Orphans','description':'','parent':999}", "APP_DESIGNER_FOLDER_NOT_FOUND"},
      {"ProcessModelFolder", "{'name':'Orphans','description':'','parent':999}", "APP_DESIGNER_FOLDER_NOT_FOUND"},
      {"DesignerDtoProcessReport", "{'name':'','reportType':0,'contextType':0}", "APP_DESIGNER_NAME_CANNOT_BE_NULL_OR_EMPTY"}};
    for (String[] c : cases) {
      assertEquals("{success: 0, value: null, error: \"" + c[2] + "\"}",
        run("action null {'name':'create','type':'type!" + c[0] + "','value':" + c[1] + "}"));
    }
    // An empty RulesFolder name fails differently from the process report above: it throws, so the
    // reply is an exception line instead of a {success: 0} reply.
    assertEquals("error: IllegalArgumentException: Rule folder name cannot be null or empty",
      run("action null {'name':'create','type':'type!RulesFolder','value':{'name':'','description':'','parent':null}}"));
  }

  @Test
  void aProcessReportWithAnIdIsRefusedRatherThanCopiedAndOneWithoutATypeIsMade() throws Exception {
    String drafts = create("Folder", "{'name':'Drafts','description':'','parent':null}");
    String report = create("DesignerDtoProcessReport", "{'name':'Open','description':'d','parentId':" + drafts + ",'reportType':2,'contextType':0}");
    // A create whose value carries an existing id is handled as an update, and process reports
    // refuse updates with an exception.
    assertEquals("error: UnsupportedOperationException: Update not implemented for Process Report Object Type", run("action null {'name':'create',"
      + "'type':'type!DesignerDtoProcessReport','value':{'id':" + report + ",'name':'Open2','description':'d','parentId':" + drafts + ",'reportType':2,'contextType':0}}"));
    // A report without reportType is still created, as the folder listing below shows.
    create("DesignerDtoProcessReport", "{'name':'Untyped','description':'d','parentId':" + drafts + ",'contextType':0}");
    assertEquals("2 available, 2 shown\n{name: \"Open\"}\n{name: \"Untyped\"}", run("select [{'label':'contents','value':[{'#type':'Folder','value':" + drafts + "}]}] {'properties':['name']}"));
  }

  @Test
  void aProcessModelFolderMayLackAParentButAProcessModelMayNot() throws Exception {
    String top = create("ProcessModelFolder", "{'name':'Top','description':'','parent':null}");
    // A process model folder with a null parent is made and reads back with parent null.
    assertEquals("1 available, 1 shown\n{name: \"Top\", parent: null}", run("select " + id("ProcessModelFolder", top) + " {'properties':['name','parent']}"));
    // A process model with a null parentId throws instead.
    assertEquals("error: IllegalArgumentException: parentId cannot be null",
      run("action null {'name':'create','type':'type!ProcessModel','value':{'name':'Loose','description':'','parentId':null,'pvs':null,'startFormExpr':null}}"));
  }
}
