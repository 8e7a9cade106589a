/*
 * Integration tests for rule test jobs, run against one host session on a file-backed H2 database.
 * The static setup starts the host once to save rule test data and clears Liquibase's changelog
 * table. It then starts the host again, so Liquibase migrates those rows, with an appender
 * capturing scheduler messages, and creates the addOne rule. Tests send text commands through
 * session.run and poll for reports with await and done, which give up after 15 seconds and return
 * the last reply. Tests that turn the asynchronous-execution property off restore it in finally,
 * because every test shares the session.
 */
package com.torneno.object.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.host.HostSession;
import com.torneno.object.test.runtime.QueueStatus;
import com.torneno.object.test.runtime.TestJobService;

import java.io.StringWriter;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestRunJobsTest {
  /**
   * Short intervals let scheduled work happen within a test's polling window: a 20000 ms case
   * exceeds the 1000 ms execution timeout, and a job outlives the 8000 ms archive duration well
   * within 15 seconds.
   */
  private static final String[] SETTINGS = {"testing.service.scheduledIntervalMs=100", "testing.service.testExecutionTimeoutMs=1000",
    "testing.service.testCaseBufferSize=1", "testing.service.scheduledTestCaseTimeoutIntervalMs=200",
    "testing.service.scheduledTestJobCleanupInterval=200", "testing.service.testArchiveDurationMs=8000",
    "scheduler.statusLog=DEBUG"};
  /**
   * Against "1 / ri!x + 1": x = 1 gives 2 and passes; x = 2 gives the output 1 (per the expected
   * message), so "= 5" fails; x = 0 divides by zero and errs.
   */
  private static final String CASES = "[" + testCase("passes", 1, "fv!output = 2") + "," + testCase("fails", 2, "fv!output = 5")
    + "," + testCase("errs", 0, "fv!output = 5") + "]";
  /**
   * Gets every message of the com.torneno.object.schedule loggers, one per line, from the second
   * start onward.
   */
  private static final StringWriter STATUS_LOG = new StringWriter();
  /**
   * Rule uuids expected in test_data after the migration, in creation order.
   */
  private static final List<String> KEPT = new ArrayList<>();
  /**
   * The obj_uuid of each test_data row after the second start, in id order.
   */
  private static final List<String> MIGRATED = new ArrayList<>();
  private static HostSession session;
  /**
   * Id of the folder that rule() creates rules in; it is set again after the second start.
   */
  private static String folder;
  private static String addOne;

  /**
   * Saves rule test data in a first start, then starts again on that database as it stood before
   * the migration, so the start's Liquibase run migrates the rows.
   */
  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    // A file database, so the rows outlive the first session and can be read over plain JDBC.
    String url = "jdbc:h2:file:" + dir.resolve("db");
    List<String> settings = new ArrayList<>(List.of(SETTINGS));
    settings.add("db.url=" + url);
    session = HostSession.start(settings.toArray(new String[0]));
    folder = HostSession.value(session.run(q("action null {'name':'create','type':'type!RulesFolder','value':{'name':'Old','description':'','parent':null}}")));
    // Only "lone" has a single entry with an empty name and an empty value. "named" and "valued"
    // each change one of these, and "two" has two entries, so all three are kept.
    String blank = "{'#type':'RuleTestConfig','name':'%s','ruleInputTestConfigs':[{'param':'x','value':%s}],'assertions':[]}";
    String empty = q(String.format(blank, "", "''"));
    rule("lone", "ri!x", "legacy", "[" + empty + "]");
    KEPT.add(rule("named", "ri!x", "legacy", "[" + q(String.format(blank, "named", "''")) + "]"));
    KEPT.add(rule("valued", "ri!x", "legacy", "[" + q(String.format(blank, "", "1")) + "]"));
    // rule() runs once here; its uuid is listed twice to match the two test_data rows expected for
    // this rule.
    KEPT.addAll(Collections.nCopies(2, rule("two", "ri!x", "legacy", "[" + empty + "," + empty + "]")));
    // Closed first, so the database can be changed directly over JDBC.
    session.close();
    try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement()) {
      // With the changelog emptied, the next start's Liquibase treats its change sets as not yet
      // run and applies them to the rows saved above.
      s.execute("delete from databasechangelog");
    }
    // Set before the second start, so that start's scheduler status messages reach STATUS_LOG.
    Logger.getLogger("com.torneno.object.schedule.SchedulerStatusLoggerRunnable").setLevel(Level.DEBUG);
    Logger.getLogger("com.torneno.object.schedule").addAppender(new WriterAppender(new PatternLayout("%m%n"), STATUS_LOG));
    session = HostSession.start(settings.toArray(new String[0]));
    // Read once startup, and with it the Liquibase run, has finished.
    try (Connection c = DriverManager.getConnection(url, "sa", ""); ResultSet r = c.createStatement().executeQuery("select obj_uuid from test_data order by id")) {
      while (r.next()) {
        MIGRATED.add(r.getString(1));
      }
    }
    folder = HostSession.value(session.run(q("action null {'name':'create','type':'type!RulesFolder','value':{'name':'Tested','description':'','parent':null}}")));
    addOne = rule("addOne", "1 / ri!x + 1", "legacy", CASES);
  }

  @AfterAll
  static void stop() {
    session.close();
  }

  @Test
  void runNowGivesPassFailAndErrorWithTheirMessages() throws Exception {
    // One line per case, in the order of CASES.
    assertEquals("PASS: \nFAIL: The assertion fv!output = 5 failed for the output 1\nERROR: The rule could not be evaluated: / by zero",
      session.run("tests run 39 \"" + addOne + "\""));
  }

  @Test
  void jobsForRulesForAnApplicationAndForAllReportTheirResultsOnceRun() throws Exception {
    session.run(q("action null {'name':'create','type':'type!Application','value':{'name':'Demo App','description':'','urlStub':'demo'}}"));
    // The regex reduces the select output to "id uuid" for the new application.
    String app = session.run("select [{\"label\":\"type\",\"value\":[86]}] {\"properties\":[\"id\",\"uuid\"]}").replaceAll("(?s).*id: (\\d+), uuid: \"([^\"]+)\".*", "$1 $2");
    HostSession.value(session.run(q("action [{'label':'uuid','value':[{'uuid':'" + addOne + "','type':'type!FreeformRule'}]}] {'name':'addToApplication','appId':") + app.split(" ")[0] + "}"));
    // Three kinds of job: by rule (type 39), by application (type 86) and for everything.
    for (String job : new String[] {"start 39 [\"" + addOne + "\"]", "start 86 [\"" + app.split(" ")[1] + "\"]", "startAll"}) {
      String report = done(session.run("tests " + job));
      assertTrue(report.contains(job.equals("startAll") ? "type: \"System test\"" : "type: \"Application test\", status: \"ERROR\""), report);
      assertTrue(job.equals("startAll") || report.contains("testCount: 3, errorCount: 1, failureCount: 1, passCount: 1, executedBy: \"admin\""), report);
      assertTrue(report.contains("name: \"errs\", status: \"ERROR\", failureMessage: null, errorMessage: \"The rule could not be evaluated: / by zero\""), report);
      assertEquals(job.startsWith("start 86"), report.contains("name: \"Demo App\", status: \"ERROR\""), report);
    }
  }

  @Test
  void queuedCasesWaitWhileTheAsyncToggleIsOff() throws Exception {
    // With the toggle off, queued cases are not run, so after 500 ms the job is still IN_PROGRESS
    // with no execution time.
    System.setProperty("feature.asynchronousTestExecution", "false");
    String job;
    try {
      job = session.run("tests start 39 [\"" + addOne + "\"]");
      Thread.sleep(500);
      // substring(4) drops the "job " prefix of the start reply.
      assertTrue(session.run("tests status " + job.substring(4)).contains("status: \"IN_PROGRESS\", totalExecutionTime: 0.0"));
    } finally {
      System.setProperty("feature.asynchronousTestExecution", "true");
    }
    // Runs after the toggle is back on, so the queued cases can finish.
    assertTrue(done(job).contains("testCount: 3"));
  }

  @Test
  void aCaseRunningPastItsTimeoutIsCancelledAsTimeout() throws Exception {
    String slow = rule("slow", "sleep(ri!x)", "legacy", "[" + testCase("sleeps", 20000, "true") + "]");
    String report = done(session.run("tests start 39 [\"" + slow + "\"]"));
    assertTrue(report.contains("name: \"sleeps\", status: \"TIMEOUT\", failureMessage: null, errorMessage: \"TEST_SERVICE_TIMEOUT: 0\""), report);
  }

  @Test
  void aCaseFinishedNearItsTimeoutIsNotCancelledInThePauseAfterIt() throws Exception {
    TestServiceConfiguration config = session.bean(TestServiceConfiguration.class);
    // The case sleeps 700 ms, under the 1000 ms timeout. The 1500 ms pause afterwards checks that
    // the status stays PASS; the finally block resets the wait time to 0.
    config.setMaximumWaitTimeMs(2000);
    try {
      String job = session.run("tests start 39 [\"" + rule("doze", "sleep(ri!x)", "legacy", "[" + testCase("dozes", 700, "true") + "]") + "\"]");
      done(job);
      Thread.sleep(1500);
      String report = session.run("tests status " + job.substring(4));
      assertTrue(report.contains("status: \"PASS\", totalExecutionTime") && report.contains("testCount: 1, errorCount: 0"), report);
    } finally {
      config.setMaximumWaitTimeMs(0);
    }
  }

  @Test
  void theSweepCancelsACaseLeftRunningWhileTheRunnerIsUnwatched() throws Exception {
    // Sleeps 4000 ms, longer than the timeout.
    String nap = rule("nap", "sleep(ri!x)", "legacy", "[" + testCase("naps", 4000, "true") + "]");
    String job = session.run("tests start 39 [\"" + nap + "\"]").substring(4);
    TestJobService jobs = session.bean(TestJobService.class);
    // The toggle is turned off only once the case is RUNNING, so the test-service-timeout sweep,
    // not the runner, must mark it TIMEOUT.
    await(() -> jobs.getQueuedTestCasesByJob(Long.valueOf(job)).stream().anyMatch(c -> c.getStatus() == QueueStatus.RUNNING), b -> b);
    System.setProperty("feature.asynchronousTestExecution", "false");
    try {
      // The "job " prefix is added because done strips four characters.
      String report = done("job " + job);
      assertTrue(report.contains("name: \"naps\", status: \"TIMEOUT\", failureMessage: null, errorMessage: \"The test case was still running after 0 minutes"), report);
    } finally {
      System.setProperty("feature.asynchronousTestExecution", "true");
    }
  }

  @Test
  void jobsOlderThanTheArchiveDurationAreDeleted() throws Exception {
    String job = session.run("tests start 39 [\"" + addOne + "\"]").substring(4);
    // Polls until the job is deleted and the status command returns an error.
    assertEquals("error: ObjectNotFoundException: TEST_SERVICE_INVALID_JOB: " + job,
      await(() -> session.run("tests status " + job), s -> s.startsWith("error")));
  }

  @Test
  void theSchedulerStatusLogNamesEveryRunner() throws Exception {
    // Waits for the cleanup runner's first message, so that the other runners' messages are likely
    // present as well.
    String log = await(STATUS_LOG::toString, s -> s.contains("test-service-cleanup"));
    for (String key : new String[] {"async-test-runner: Status [RUNNING]", "test-service-timeout: ", "scheduler-status: "}) {
      assertTrue(log.contains(key), log);
    }
  }

  @Test
  void runsRestOnTestDataALegacyEditorAndAKnownApplication() throws Exception {
    // A null testData skips saveTestData; "modern" has no preferred editor, so no runner matches;
    // an unknown application uuid fails.
    assertEquals("no test cases", session.run("tests run 39 \"" + rule("untested", "ri!x", "legacy", null) + "\""));
    assertTrue(session.run("tests run 39 \"" + rule("modern", "ri!x", "", CASES) + "\"").startsWith("error: UnsupportedOperationException: No runner found"));
    assertTrue(session.run("tests start 86 [\"no-such-app\"]").startsWith("error: TestServiceException"));
  }

  @Test
  void theMigrationAtStartDeletesOnlyLoneEmptyDefaultRuleTestData() {
    assertEquals(KEPT, MIGRATED);
  }

  /**
   * Creates a rule with one input x (typeId 1) in the current folder, saves testData when it is
   * not null, and returns the new rule's uuid, read back by selecting it by id.
   */
  private static String rule(String name, String expression, String editor, String testData) throws Exception {
    // q turns every apostrophe into a double quote, including any in name or expression.
    String id = HostSession.value(session.run(q("action null {'name':'create','type':'type!ContentRule','value':{'name':'" + name + "','description':'','parentId':"
      + folder + ",'expression':'" + expression + "','preferredEditor':'" + editor + "','inputs':[{'name':'x','typeId':1}]}}")));
    if (testData != null) {
      HostSession.value(session.run("action " + selection(id) + q(" {'name':'saveTestData','testData':") + testData + "}"));
    }
    return session.run("select " + selection(id) + " {\"properties\":[\"uuid\"]}").replaceAll("(?s).*uuid: \"([^\"]+)\".*", "$1");
  }

  private static String selection(String ruleId) {
    return q("[{'label':'id','value':[{'#type':'FreeformRule','value':" + ruleId + "}]}]");
  }

  private static String testCase(String name, int x, String assertion) {
    return q("{'#type':'RuleTestConfig','name':'" + name + "','ruleInputTestConfigs':[{'param':'x','value':" + x + "}],'assertions':['" + assertion + "']}");
  }

  /**
   * The report of a started job ("job <id>") once its cases have all run.
   */
  private static String done(String startedJob) throws Exception {
    return await(() -> session.run("tests status " + startedJob.substring(4)), s -> !s.contains("IN_PROGRESS"));
  }

  /**
   * Calls value once, then again every 100 ms until the predicate holds or 15 seconds pass. It
   * returns the last value either way, so the caller's assertion shows what was last seen.
   */
  private static <T> T await(Callable<T> value, Predicate<T> until) throws Exception {
    T v = value.call();
    for (long end = System.currentTimeMillis() + 15000; !until.test(v) && System.currentTimeMillis() < end; v = value.call()) {
      Thread.sleep(100);
    }
    return v;
  }

  private static String q(String json) {
    return json.replace('\'', '"');
  }
}
