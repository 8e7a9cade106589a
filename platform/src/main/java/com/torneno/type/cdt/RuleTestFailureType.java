package com.torneno.type.cdt;

/**
 * Why a rule test case did not pass, as the test rule reports it.
 */
public enum RuleTestFailureType {
  OUTPUT_EVAL, RULE_INPUT, EXPECTED_OUTPUT_EVAL, EXPECTED_OUTPUT_TYPE, EXPECTED_OUTPUT_VALUE, RESULT_ASSERTION_EVAL, RESULT_ASSERTION_FAIL, RESULT_ASSERTION_INCORRECT_RETURN_TYPE
}
