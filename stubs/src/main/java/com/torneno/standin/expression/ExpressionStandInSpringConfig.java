/*
 * Stand-in for the expression engine's system rules that run an expression rule's test case:
 * "designer_construct_ruleInputsData" (the rule inputs of a test case) and
 * "testservice_runExpressionTestCase" (the rule's definition and the case's assertions, evaluated
 * by ExpressionEvaluator). Registered in the RuleRepository when the context starts.
 */
package com.torneno.standin.expression;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.type.cdt.RuleTestFailureType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.springframework.context.annotation.Configuration;

/**
 * Registers the two system rules. A test case's result holds success, the rule's output and
 * testErrors: one record per problem, its failure type name first, then its errorDetails.
 */
@Configuration
public class ExpressionStandInSpringConfig {
  private static final Type<Record> DETAILS = Type.registerRecordType(995L, new QName(Type.NAMESPACE, "RuleTestErrorDetails"),
    new String[] {"details"}, new Type<?>[] {Type.STRING});
  private static final Type<Record> ERROR = Type.registerRecordType(996L, new QName(Type.NAMESPACE, "RuleTestError"),
    new String[] {"type", "errorDetails"}, new Type<?>[] {Type.STRING, DETAILS});
  private static final Type<Record> RESULT = Type.registerRecordType(997L, new QName(Type.NAMESPACE, "RuleTestResult"),
    new String[] {"success", "output", "testErrors"}, new Type<?>[] {Type.BOOLEAN, Type.VARIANT, ERROR.listOf()});

  public ExpressionStandInSpringConfig() {
    RuleRepository.registerSysRule("designer_construct_ruleInputsData",
      (path, keywords, values, context) -> ruleInputsData(arg(keywords, values, "ruleInputs"), arg(keywords, values, "ruleTestConfig")));
    RuleRepository.registerSysRule("testservice_runExpressionTestCase",
      (path, keywords, values, context) -> runTestCase((String) arg(keywords, values, "expression").getRuntimeValue().getValue(),
        arg(keywords, values, "completeRuleInputsData"), Type.LIST_OF_STRING.castStorage(arg(keywords, values, "assertions"), null)));
  }

  private static Value arg(String[] keywords, Value[] values, String name) {
    int i = Arrays.asList(keywords).indexOf(name);
    if (i < 0 || i >= values.length) {
      throw new ScriptException("The rule input " + name + " is missing");
    }
    return values[i];
  }

  /**
   * {inputs: each rule input's value of the case, cast to the input's type (null if the case has
   * none), errors: the case's values that name no input or do not fit its type}.
   */
  private static Value ruleInputsData(Value ruleInputs, Value ruleTestConfig) {
    Map<String, Value> inputs = new LinkedHashMap<>();
    Object[] declared = (Object[]) ruleInputs.getRuntimeValue().getValue();
    for (Object o : declared == null ? new Object[0] : declared) {
      Record input = (Record) o;
      inputs.put((String) input.get("name"), Type.getType((Number) input.get("typeId")).nullValue());
    }
    List<String> errors = new ArrayList<>();
    Object[] given = (Object[]) ((Record) ruleTestConfig.getRuntimeValue().getValue()).get("ruleInputTestConfigs");
    for (Object o : given == null ? new Object[0] : given) {
      Record config = (Record) o;
      String param = (String) config.get("param");
      Value<?> input = inputs.get(param);
      try {
        if (input == null) {
          throw new IllegalArgumentException("the rule has no such input");
        }
        inputs.put(param, input.getType().cast(config.getValue("value"), null));
      } catch (RuntimeException e) {
        errors.add("Rule input " + param + ": " + e.getMessage());
      }
    }
    return Type.DICTIONARY.valueOf(new Dictionary(new String[] {"inputs", "errors"},
      new Value[] {Type.DICTIONARY.valueOf(new Dictionary(inputs)), Type.LIST_OF_STRING.valueOf(errors.toArray(new String[0]))}));
  }

  /**
   * Evaluates the definition with ri! bound to the inputs, then each assertion with fv!output
   * bound to the output as well. An interrupted evaluation (a cancelled run) throws.
   */
  private static Value runTestCase(String expression, Value data, String[] assertions) {
    ImmutableDictionary d = (ImmutableDictionary) data.getRuntimeValue().getValue();
    List<Record> failures = new ArrayList<>();
    for (String error : (String[]) d.getValue("errors").getValue()) {
      failures.add(failure(RuleTestFailureType.RULE_INPUT, error));
    }
    Map<String, Object> variables = new HashMap<>();
    ImmutableDictionary inputs = (ImmutableDictionary) d.getValue("inputs").getValue();
    for (String key : inputs.getKeys()) {
      variables.put(key, ExpressionEvaluator.toJava(inputs.getValue(key)));
    }
    Object output = null;
    if (failures.isEmpty()) {
      try {
        output = ExpressionEvaluator.evaluate(expression, variables);
        variables.put("output", output);
        for (String assertion : assertions == null ? new String[0] : assertions) {
          check(assertion, variables, failures);
        }
      } catch (RuntimeException e) {
        failures.add(failure(RuleTestFailureType.OUTPUT_EVAL, "The rule could not be evaluated: " + e.getMessage()));
      }
    }
    if (Thread.currentThread().isInterrupted()) {
      throw new ScriptException("The evaluation of " + expression + " was cancelled");
    }
    return RESULT.valueOf(new Record(RESULT, new Value[] {Type.BOOLEAN.valueOf(failures.isEmpty() ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE),
      Type.VARIANT.cast(ExpressionEvaluator.toValue(output), null), ERROR.listOf().valueOf(failures.toArray(new Record[0]))}));
  }

  private static void check(String assertion, Map<String, Object> variables, List<Record> failures) {
    Object holds;
    try {
      holds = ExpressionEvaluator.evaluate(assertion, variables);
    } catch (RuntimeException e) {
      failures.add(failure(RuleTestFailureType.RESULT_ASSERTION_EVAL, "The assertion " + assertion + " could not be evaluated: " + e.getMessage()));
      return;
    }
    if (!(holds instanceof Boolean)) {
      failures.add(failure(RuleTestFailureType.RESULT_ASSERTION_INCORRECT_RETURN_TYPE, "The assertion " + assertion + " returned " + holds + ", not a boolean"));
    } else if (!(Boolean) holds) {
      failures.add(failure(RuleTestFailureType.RESULT_ASSERTION_FAIL, "The assertion " + assertion + " failed for the output " + variables.get("output")));
    }
  }

  private static Record failure(RuleTestFailureType type, String details) {
    return new Record(ERROR, new Value[] {Type.STRING.valueOf(type.name()), DETAILS.valueOf(new Record(DETAILS, new Value[] {Type.STRING.valueOf(details)}))});
  }
}
