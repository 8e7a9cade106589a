package com.torneno.object.test;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.util.FluentRecord;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.type.cdt.RuleInput;
import com.torneno.type.cdt.RuleTestConfig;
import com.torneno.type.cdt.RuleTestFailureType;
import com.torneno.type.cdt.TestCaseResultStatus;
import com.google.common.base.Preconditions;

import java.util.StringJoiner;

/**
 * Runs RuleTestConfig test cases against one freeform rule's definition. It evaluates two system
 * rules in order: the first completes the rule inputs data, and the second runs the expression
 * with the assertions.
 */
public class ExpressionRuleTestRunner implements AppianTestRunner {
  private static final String EVAL_ERROR_MESSAGE = "An error occured evaluating %s";
  private static final String CONSTRUCT_RULE_INPUTS_DATA_RULE_NAME = "designer_construct_ruleInputsData";
  private static final String[] CONSTRUCT_RULE_INPUTS_DATA_KEYWORDS = {"ruleInputs", "ruleTestConfig"};
  private static final String RUN_EXPRESSION_TEST_CASE_RULE_NAME = "testservice_runExpressionTestCase";
  private static final String[] RUN_EXPRESSION_TEST_CASE_KEYWORDS = {"expression", "completeRuleInputsData", "assertions"};
  private static final Type TYPE_OF_RULE_TEST_CONFIG = Type.getType(RuleTestConfig.QNAME);
  private final Value ruleInputsValue;
  private final Rule constructRuleInputsData;
  private final Rule runExpressionTestCase;
  private final String ruleDefinition;
  private final ServiceContextProvider serviceContextProvider;

  public ExpressionRuleTestRunner(FreeformRule rule, ServiceContextProvider serviceContextProvider) {
    Preconditions.checkNotNull(rule);
    this.serviceContextProvider = serviceContextProvider;
    ruleDefinition = rule.getDefinition();
    // Both system rules are looked up once per runner, and every run reuses them.
    constructRuleInputsData = RuleRepository.getSysRuleByFoldedName(CONSTRUCT_RULE_INPUTS_DATA_RULE_NAME);
    runExpressionTestCase = RuleRepository.getSysRuleByFoldedName(RUN_EXPRESSION_TEST_CASE_RULE_NAME);
    // Generate ruleInputs value expected by runExpressionTestCase
    NamedTypedValue[] ruleInputs = rule.getParams();
    // A rule with no params yields an empty list value rather than passing null on.
    ruleInputsValue = getRuleInputsValue(ruleInputs != null ? ruleInputs : new NamedTypedValue[0]);
  }

  /**
   * Runs the test case with the specified rule.
   *
   * @param testCase the test case to run
   * @return the result of running the test
   */
  @Override
  public TestCaseResult run(TestData.TestCase testCase) {
    // A null testCase throws here, and so does any value whose runtime type is not RuleTestConfig.
    if (null == testCase || !TYPE_OF_RULE_TEST_CONFIG.equals(testCase.getValue().getRuntimeValue().getType())) {
      throw new IllegalArgumentException("ExpressionRuleTestRunner only runs tests of type RuleTestConfig, wrapped in a Variant");
    }
    Value testCaseValue = testCase.getValue();
    // Both evaluations share this context, so they run with the same service context.
    AppianScriptContext scriptContext = AppianScriptContextBuilder.init().serviceContext(serviceContextProvider.get())
        .build();
    Value completeRuleInputsData;
    try {
      // Values pair positionally with CONSTRUCT_RULE_INPUTS_DATA_KEYWORDS: the rule inputs list,
      // then the whole test case value as ruleTestConfig.
      completeRuleInputsData = constructRuleInputsData.eval(EvalPath.init(), CONSTRUCT_RULE_INPUTS_DATA_KEYWORDS,
          new Value[] {ruleInputsValue, testCaseValue}, scriptContext);
    } catch (ScriptException e) {
      throw new IllegalStateException(String.format(EVAL_ERROR_MESSAGE, CONSTRUCT_RULE_INPUTS_DATA_RULE_NAME), e);
    }
    // start the timer for duration of actual test run
    Long startTimeMs = System.currentTimeMillis();
    Record ruleTestConfig = (Record) testCaseValue.getValue();
    // The assertions are read from the test case record itself, not from the completed inputs
    // data.
    Value assertions = ruleTestConfig.getValue("assertions");
    // run the test
    Value<Record> testRunResult;
    try {
      // Arguments are positional and must match RUN_EXPRESSION_TEST_CASE_KEYWORDS: the rule
      // definition as a string, the completed inputs, then the assertions.
      testRunResult = runExpressionTestCase.eval(
          EvalPath.init(),
          RUN_EXPRESSION_TEST_CASE_KEYWORDS,
          new Value[] {Type.STRING.valueOf(ruleDefinition), completeRuleInputsData, assertions},
          scriptContext);
    } catch (ScriptException e) {
      throw new IllegalStateException(String.format(EVAL_ERROR_MESSAGE, RUN_EXPRESSION_TEST_CASE_RULE_NAME), e);
    }
    // stop the timer
    Long endTimeMs = System.currentTimeMillis();
    // This is a wall-clock difference; a start of 1000 and an end of 1250 give 250 ms.
    Long executionMs = endTimeMs - startTimeMs;
    if (testRunResult != null) {
      TestCaseResultStatus resultStatus = TestCaseResultStatus.PASS;
      // initialize empty error message in case test result is a failure
      String resultMessage = "";
      FluentRecord resultReader = FluentRecord.create(testRunResult);
      // Only a value equal to boolean true counts as success; any other value is a failure.
      boolean success = Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE).equals(resultReader.get("success"));
      if (!success) {
        resultStatus = getFailureStatus(resultReader);
        resultMessage = getFailureMessage(resultReader);
      }
      return TestCaseResult
          .builder()
          .setTestDataId(testCase.getTestDataId())
          .setTestCase(testCase)
          .setExecutionTime(executionMs)
          .setStartTime(startTimeMs)
          .setEndTime(endTimeMs)
          .setRawTestResult(testRunResult)
          .setResultStatus(resultStatus)
          .setResultMessage(resultMessage)
          .createTestCaseResult();
    }
    // A null result is treated as an evaluation problem, not as a test failure.
    throw new IllegalStateException("Evaluation of the test case did not return a result");
  }

  /**
   * Given a rule test failure, return the status that this maps to
   * @param resultReader a {@link FluentRecord} wrapped around the result of a rule test
   * @return TestCaseResultStatus describing the status of the failure
   */
  private static TestCaseResultStatus getFailureStatus(FluentRecord resultReader) {
    // When success is false, testErrors must hold at least one record. The first field of the
    // first record is the failure type name.
    Record[] failureRecords = (Record[]) resultReader
        .get("testErrors").getValue();
    // only the first test failure is considered
    RuleTestFailureType failureType = RuleTestFailureType.valueOf(String.valueOf(failureRecords[0].getValueAtIndex(0)));
    // ERROR means the test could not be evaluated, and FAIL means it ran but the output or an
    // assertion did not match. A failure type not listed here throws.
    switch (failureType) {
      case OUTPUT_EVAL:
      case RULE_INPUT:
      case EXPECTED_OUTPUT_EVAL:
      case RESULT_ASSERTION_EVAL:
      case RESULT_ASSERTION_INCORRECT_RETURN_TYPE:
        return TestCaseResultStatus.ERROR;
      case EXPECTED_OUTPUT_TYPE:
      case EXPECTED_OUTPUT_VALUE:
      case RESULT_ASSERTION_FAIL:
        return TestCaseResultStatus.FAIL;
      default:
        throw new IllegalStateException("Unsupported RuleTestFailureType " + failureType);
    }
  }

  /**
   * Given a rule test failure, extract the message describing the details of the failure
   * @param resultReader a {@link FluentRecord} wrapped around the result of a rule test
   * @return a message describing the details of the rule test failure
   */
  private static String getFailureMessage(FluentRecord resultReader) {
    final String ERROR_DETAILS = "errorDetails";
    // Joins the details of every failure, so two failures "a" and "b" give "a; b". A null
    // testErrors gives an empty string.
    StringJoiner resultMessage = new StringJoiner("; ");
    Value<Record[]> testErrorsValue = resultReader.get("testErrors").getRuntimeValue();
    if (!Value.isNull(testErrorsValue)) {
      Record[] ruleTestFailures = testErrorsValue.getValue();
      for (Record ruleTestFailure : ruleTestFailures) {
        Value<Record> ruleTestFailureDetails = ruleTestFailure.getValue(ERROR_DETAILS).getRuntimeValue();
        // The Object cast selects String.valueOf(Object), so null details become "null".
        String errorDetails = String.valueOf((Object) ((Record) ruleTestFailureDetails.getValue()).get("details"));
        resultMessage.add(errorDetails);
      }
    }
    return resultMessage.toString();
  }

  /**
   * Given an array of rule inputs, constructs a mirror array of RuleInput records
   *
   * @param inputs the rule inputs
   * @return a list value of RuleInput records, each with the fields name, typeId and multiple
   */
  private Value getRuleInputsValue(NamedTypedValue[] inputs) {
    // Both the result and the type id array are index-aligned with inputs.
    Record[] ruleInputs = new Record[inputs.length];
    Type typeOfRuleInput = Type.getType(RuleInput.QNAME);
    Type listTypeOfRuleInput = typeOfRuleInput.listOf();
    // retrieve the corresponding types
    int[] ruleInputTypeIds = new int[inputs.length];
    {
      for (int i = 0; i < inputs.length; i++) {
        ruleInputTypeIds[i] = inputs[i].getInstanceType().intValue();
      }
    }
    // All input types are resolved in one call from the collected ids.
    Type[] ruleInputTypes = Type.getType(ruleInputTypeIds);
    // get ruleInputs
    {
      for (int i = 0; i < inputs.length; i++) {
        // multiple is 1 for a list type and 0 otherwise.
        FluentRecord ruleInputBuilder = FluentRecord.create(typeOfRuleInput)
            .put("name", inputs[i].getName())
            .put("typeId", Integer.valueOf(ruleInputTypeIds[i]))
            .put("multiple", Integer.valueOf(ruleInputTypes[i].isListType() ? 1 : 0));
        ruleInputs[i] = ruleInputBuilder.toRecord();
      }
    }
    return listTypeOfRuleInput.valueOf(ruleInputs);
  }
}
