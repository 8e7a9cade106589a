/*
 * Part of the host start (a stand-in for the application server that hosts the program): runs one
 * typed command through the program's own entry points, as the host's expression functions do.
 */
package com.torneno.host;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.Search;
import com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral;
import com.torneno.common.query.TypedValueQuery.TypedValueBuilder.LogicalOp;
import com.torneno.core.API;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectActionService;
import com.torneno.object.AppianObjectListFacade.AppianObjectFacade;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.AppianObjectService;
import com.torneno.object.quickapps.backend.QuickAppDescriptor;
import com.torneno.object.quickapps.backend.QuickAppService;
import com.torneno.object.quickapps.dataMetrics.QuickAppsMetricsLogger;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectId;
import com.torneno.object.test.TestCaseAndResult;
import com.torneno.object.test.TestCaseResult;
import com.torneno.object.test.TestDataService;
import com.torneno.object.test.TestRunService;
import com.torneno.object.test.conversion.ApplicationTestResultBuilder;
import com.torneno.object.test.conversion.TestRunResultBuilder;
import com.torneno.object.test.conversion.TestRunResultType;
import com.torneno.object.test.runtime.PersistedTestResult;
import com.torneno.object.test.runtime.QueuedTestCase;
import com.torneno.object.test.runtime.TestJob;
import com.torneno.object.test.runtime.TestJobService;
import com.torneno.object.test.runtime.TestJobSource;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.springframework.context.ApplicationContext;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;

/**
 * The commands: action, select, reaction, tests, metrics. Each returns its result as text.
 */
final class Commands {
  /** The record the action argument becomes: the action's name and its named parameters. */
  static final Type<Record> ACTION_TYPE = Type.registerRecordType(994L, new QName(Type.NAMESPACE, "ObjectAction"),
    new String[] {"name", "parameters", "parameterNames"}, new Type<?>[] {Type.STRING, Type.LIST_OF_VARIANT, Type.LIST_OF_STRING});

  private final ApplicationContext context;

  Commands(ApplicationContext context) {
    this.context = context;
  }

  String run(String line) throws Exception {
    String trimmed = line.trim();
    int space = trimmed.indexOf(' ');
    String command = space < 0 ? trimmed : trimmed.substring(0, space);
    String rest = space < 0 ? "" : trimmed.substring(space + 1).trim();
    switch (command) {
      case "action":
        return action(JsonValues.parseAll(rest));
      case "select":
        return select(JsonValues.parseAll(rest));
      case "reaction":
        return reaction(rest);
      case "tests":
        return tests(rest);
      case "metrics":
        return metrics();
      default:
        throw new IllegalArgumentException("Unknown command: " + command + " (action, select, reaction, tests, metrics, quit)");
    }
  }

  /**
   * action <selection> <action>: the action is an object with its "name" and its parameters.
   */
  private String action(List<Value> args) {
    if (args.size() != 2) {
      throw new IllegalArgumentException("Usage: action <selection> {\"name\": <action>, <parameter>: <value>, ...}");
    }
    ImmutableDictionary action = (ImmutableDictionary) args.get(1).getValue();
    List<String> names = new ArrayList<>();
    List<Variant> parameters = new ArrayList<>();
    for (String key : action.getKeys()) {
      if (!"name".equals(key)) {
        names.add(key);
        parameters.add(Variant.toVariant(action.getValue(key)));
      }
    }
    Value<Record> actionValue = ACTION_TYPE.valueOf(new Record(ACTION_TYPE, new Value[] {
      Type.STRING.cast(action.getValue("name"), null), Type.LIST_OF_VARIANT.valueOf(parameters.toArray(new Variant[0])),
      Type.LIST_OF_STRING.valueOf(names.toArray(new String[0]))}));
    AppianObjectActionService service = new AppianObjectActionService(
      AppianScriptContextBuilder.init().serviceContext(context.getBean(ServiceContextProvider.class).get()).build());
    return JsonValues.format(service.performAction(args.get(0), actionValue));
  }

  /**
   * select <selection> [<options>]: options may hold "criteria", "search", "startIndex",
   * "batchSize", "sort", "ascending", "properties" and "localIdMap".
   */
  private String select(List<Value> args) {
    ImmutableDictionary options = args.size() > 1 ? (ImmutableDictionary) args.get(1).getValue() : null;
    List<Select> selects = args.isEmpty() || args.get(0).isNull() ? Collections.emptyList() : Select.getSelector(args.get(0));
    Select[] selectors = selects.toArray(new Select[0]);
    AppianObjectService service = context.getBean(AppianObjectService.class);
    Criteria criteria = options == null ? null : criteria(options);
    AppianObjectSelection selection = criteria == null ? service.select(selectors) : service.select(criteria, selectors);
    if (options != null && options.getValue("localIdMap") != null) {
      return String.valueOf(selection.getLocalIdMap());
    }
    Value<?> sort = options == null ? null : options.getValue("sort");
    PagingInfo paging = new PagingInfo(intOption(options, "startIndex", 1), intOption(options, "batchSize", -1),
      sort == null ? ObjectPropertyName.NAME.getParameterName() : (String) sort.getRuntimeValue().getValue(),
      intOption(options, "ascending", 1) != 0);
    ObjectPropertyName[] properties = properties(options);
    var page = selection.getDictionaries(paging, properties);
    StringBuilder sb = new StringBuilder(page.getAvailableItems() + " available, " + ((Object[]) page.getResults()).length + " shown");
    for (Object row : (Object[]) page.getResults()) {
      sb.append('\n').append(JsonValues.format(row));
    }
    return sb.toString();
  }

  private static int intOption(ImmutableDictionary options, String key, int defaultValue) {
    Value<?> v = options == null ? null : options.getValue(key);
    return v == null || v.isNull() ? defaultValue : v.intValue();
  }

  private static ObjectPropertyName[] properties(ImmutableDictionary options) {
    Value<?> v = options == null ? null : options.getValue("properties");
    if (v == null) {
      return new ObjectPropertyName[] {ObjectPropertyName.ID, ObjectPropertyName.UUID, ObjectPropertyName.NAME,
        ObjectPropertyName.TYPE};
    }
    return Arrays.stream((Object[]) v.getRuntimeValue().getValue())
      .map(p -> ObjectPropertyName.getPropertyNameByExpressionName(String.valueOf(((Value<?>) p).getValue())))
      .toArray(ObjectPropertyName[]::new);
  }

  /**
   * A criteria object: {"field", "operator" (=, <>, in, <=, >=, startsWith, includes), "value"},
   * {"and": [...]}, {"or": [...]}, {"not": {...}}, or a "search" text.
   */
  private static Criteria criteria(ImmutableDictionary options) {
    Value<?> search = options.getValue("search");
    Value<?> criteria = options.getValue("criteria");
    Criteria c = criteria == null ? null : toCriteria((ImmutableDictionary) criteria.getRuntimeValue().getValue());
    if (search == null) {
      return c;
    }
    Criteria s = new Search(String.valueOf(search.getRuntimeValue().getValue()));
    return c == null ? s : LogicalOp.and(s, c);
  }

  private static Criteria toCriteria(ImmutableDictionary d) {
    for (String logical : new String[] {"and", "or"}) {
      if (d.getValue(logical) != null) {
        List<Criteria> parts = Arrays.stream((Object[]) d.getValue(logical).getRuntimeValue().getValue())
          .map(p -> toCriteria((ImmutableDictionary) ((Value<?>) p).getRuntimeValue().getValue())).collect(Collectors.toList());
        return "and".equals(logical) ? LogicalOp.and(parts) : LogicalOp.or(parts);
      }
    }
    if (d.getValue("not") != null) {
      return LogicalOp.not(toCriteria((ImmutableDictionary) d.getValue("not").getRuntimeValue().getValue()));
    }
    String operator = String.valueOf(d.getValue("operator").getRuntimeValue().getValue());
    List<String> names = Arrays.asList("=", "<>", "in", "<=", ">=", "startsWith", "includes");
    if (!names.contains(operator)) {
      throw new IllegalArgumentException("Unknown operator " + operator + "; one of " + names);
    }
    return FilterOpLiteral.newFilter(String.valueOf(d.getValue("field").getRuntimeValue().getValue()),
      FilterOperator.values()[names.indexOf(operator)], API.valueToTypedValue(d.getValue("value").getRuntimeValue()));
  }

  /**
   * reaction <key> <arguments>: the ReactionFunction bean with that key, given the arguments.
   */
  private String reaction(String rest) {
    int space = rest.indexOf(' ');
    String key = space < 0 ? rest : rest.substring(0, space);
    Value[] args = JsonValues.parseAll(space < 0 ? "" : rest.substring(space + 1)).toArray(new Value[0]);
    ReactionFunction reaction = context.getBeansOfType(ReactionFunction.class).values().stream()
      .filter(r -> r.getKey().equals(key)).findFirst()
      .orElseThrow(() -> new IllegalArgumentException("No reaction with key " + key));
    Value result = reaction.activate(args);
    reaction.commit(args, result);
    return JsonValues.format(result);
  }

  /**
   * tests run <type id> <uuid> | start <type id> [<uuids>] | startAll | status <job id>.
   */
  private String tests(String rest) throws Exception {
    List<String> words = Arrays.asList(rest.split("\\s+", 2));
    List<Value> args = words.size() > 1 ? JsonValues.parseAll(words.get(1)) : Collections.emptyList();
    TestRunService testRunService = context.getBean(TestRunService.class);
    switch (words.get(0)) {
      case "run":
        return testRunService.testRunSync(args.get(0).longValue(), (String) args.get(1).getValue())
          .map(results -> results.stream().map(r -> r.getResultStatus() + ": " + r.getResultMessage())
            .collect(Collectors.joining("\n")))
          .orElse("no test cases");
      case "start":
        List<String> uuids = args.size() < 2 ? Collections.emptyList() : Arrays.stream((Object[]) args.get(1).getValue())
          .map(u -> String.valueOf(((Value<?>) u).getValue())).collect(Collectors.toList());
        return "job " + testRunService.startJob(args.get(0).longValue(), uuids);
      case "startAll":
        return "job " + testRunService.startAllTests();
      case "status":
        return JsonValues.format(testRunResult(args.get(0).longValue()));
      default:
        throw new IllegalArgumentException("Usage: tests run <type id> <uuid> | start <type id> [<uuids>] | startAll | status <job id>");
    }
  }

  /**
   * A job's TestRunResult as the program builds it: one group per application the job was started
   * for, then one for the other objects; a job without sources (all tests) is a system test.
   */
  private Value<Record> testRunResult(Long id) throws Exception {
    TestJobService jobs = context.getBean(TestJobService.class);
    TestDataService testData = context.getBean(TestDataService.class);
    TestJob job = jobs.getTestJob(id);
    boolean complete = jobs.isJobComplete(id);
    Set<String> uuids = new HashSet<>();
    for (QueuedTestCase queued : jobs.getQueuedTestCasesByJob(id)) {
      uuids.add(testData.getTestCase(queued.getTestDataId()).getTestDataId().getObjectUuid());
    }
    List<TestCaseResult> results = new ArrayList<>();
    for (PersistedTestResult persisted : jobs.getTestResults(id)) {
      TestCaseAndResult caseAndResult = new TestCaseAndResult(persisted);
      caseAndResult.setTestCase(testData.getTestCase(persisted.getTestDataId()));
      results.add(TestCaseResult.fromTestCaseAndResult(caseAndResult));
      uuids.add(caseAndResult.getTestCase().getTestDataId().getObjectUuid());
    }
    List<AppianObjectFacade> applications = new ArrayList<>();
    Set<TestJobSource> sources = jobs.getTestJobSourcesByJob(id);
    for (TestJobSource source : sources) {
      if (Type.APPLICATION.getQName().toString().equals(source.getObjectType())) {
        context.getBean(AppianObjectService.class).select(new SelectId(Type.APPLICATION.getTypeId(), source.getObjectUuid()))
          .getAll(ObjectPropertyName.ID, ObjectPropertyName.UUID, ObjectPropertyName.NAME).getListFacade().forEach(applications::add);
      }
    }
    return TestRunResultBuilder.create().setId(id.intValue()).setIsJobComplete(complete)
      .setResultType(sources.isEmpty() ? TestRunResultType.SYSTEM : TestRunResultType.APPLICATION)
      .setTotalExecutionTime(results.stream().map(TestCaseResult::getExecutionTime).filter(Objects::nonNull).reduce(0L, Long::sum))
      .setTotalElapsedTime(results.stream().map(TestCaseResult::getElapsedTime).filter(Objects::nonNull).max(Long::compare).orElse(null))
      .setQueueTime(job.getCreatedTs().getTime())
      .setStartTime(results.stream().map(TestCaseResult::getStartTime).filter(Objects::nonNull).map(Timestamp::getTime).min(Long::compare).orElse(null))
      .setEndTime(complete ? results.stream().map(TestCaseResult::getEndTime).filter(Objects::nonNull).map(Timestamp::getTime).max(Long::compare).orElse(null) : null)
      .setExecutedBy(job.getCreatedBy().getUsername())
      .setApplicationTestResults(context.getBean(ApplicationTestResultBuilder.class).build(applications, uuids, results, complete))
      .setLocale(context.getBean(ServiceContextProvider.class).get().getLocale()).build();
  }

  /**
   * The quick app statistics, the quick apps they count, and the counts of the latency histograms.
   */
  private String metrics() {
    StringBuilder sb = new StringBuilder("quick apps: ").append(context.getBean(QuickAppsMetricsLogger.class).getQuickAppsStats());
    for (QuickAppDescriptor qa : context.getBean(QuickAppService.class).getAllVisibleDescriptors(new PagingInfo(0, -1))) {
      sb.append("\nquick app ").append(qa.getId()).append(": uuid \"").append(qa.getUuid()).append("\", ").append(qa.getName());
    }
    for (Collector.MetricFamilySamples family : Collections.list(CollectorRegistry.defaultRegistry.metricFamilySamples())) {
      for (Collector.MetricFamilySamples.Sample sample : family.samples) {
        if (sample.name.endsWith("_count")) {
          sb.append('\n').append(sample.name).append(sample.labelValues).append(" = ").append((long) sample.value);
        }
      }
    }
    return sb.toString();
  }
}
