/*
 * Rewrites expression values inside test data: before storing, each expression string is converted
 * to its stored form, and after loading it is converted back. Both directions run a
 * TypedValueTraverser over each test case's typed value, and its callback receives each type id
 * and value and returns a new typed value. A failed conversion keeps the original string, and
 * values of other types pass through unchanged.
 */
package com.torneno.object.test;

import static com.torneno.core.design.TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_CURRENT_IF_LATEST_VERSION_MODE_ON_FOR_RULES;
import static com.torneno.core.design.TypeTransformer.TYPE_NAMESPACE_TO_TYPE_ID_FALLING_BACK_TO_LATEST_DEACTIVATED_VERSION;

import com.torneno.core.Expression;
import com.torneno.object.test.TestData.TestCase;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.TypedValueTraverser;

import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Converts expression values in {@link TestData} to their stored form before saving and back after loading.
 */
final class TestDataStorageAdapter {
  private static final Logger LOG = Logger.getLogger(TestDataStorageAdapter.class);

  /**
   * Both traversers are built in the constructor and reused for every call.
   */
  private TypedValueTraverser preStoreExpressionStorageTraverser;
  private TypedValueTraverser postLoadExpressionRetrievalTraverser;

  public TestDataStorageAdapter(TypeService typeService) {
    preStoreExpressionStorageTraverser = new TypedValueTraverser(typeService, new BiFunction<Long, Object, TypedValue>() {

      @Override
      public TypedValue apply(Long typeOf, Object value) {
        // Only non-null expression values are converted; null expressions are returned as they
        // are.
        if (AppianTypeLong.EXPRESSION.equals(typeOf) && value != null) {
          try {
            value = Expression.storeExpression(
                (String) value,
                null,
                TYPE_NAMESPACE_TO_TYPE_ID_FALLING_BACK_TO_LATEST_DEACTIVATED_VERSION);
          } catch (Exception e) {
            // When storing fails, value is still the original string, which is then length-checked
            // like a converted one.
            if (LOG.isDebugEnabled()) {
              LOG.debug("Could not externalize expression because it was invalid. Original expression persisted.", e);
            }
          }
          String transformedExpression = (String) value;
          // Stored expressions longer than 4000 characters raise an exception carrying the limit
          // and the text, and the exception propagates out of preStore to its caller.
          if (transformedExpression.length() > 4000) {
            throw new AppianRuntimeException(ErrorCode.EXPRESSION_VALIDATION_EXPRESSION_TOO_LONG, 4000, transformedExpression);
          }
        }
        return new TypedValue(typeOf, value);
      }
    });

    postLoadExpressionRetrievalTraverser = new TypedValueTraverser(typeService, new BiFunction<Long, Object, TypedValue>() {
      @Override
      public TypedValue apply(Long typeOf, Object value) {
        if (AppianTypeLong.EXPRESSION.equals(typeOf)) {
          try {
            // Converts the stored form back to an expression; on failure the stored string is
            // returned unchanged.
            value = Expression.retrieveExpression((String) value, TYPE_ID_TO_TYPE_NAMESPACE_CURRENT_IF_LATEST_VERSION_MODE_ON_FOR_RULES);
          } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("Could not internalize expression because it was invalid. Original expression returned.", e);
            }
          }
        }
        return new TypedValue(typeOf, value);
      }
    });
  }

  /**
   * On the way into the DB, translates any expression TypedValues to portable format. TypedValues of any other type are just passed through
   * unchanged.
   */
  public TestData preStore(TestData testData) {
    return applyTraverser(testData, preStoreExpressionStorageTraverser);
  }

  public TestData postLoad(TestData testData) {
    return applyTraverser(testData, postLoadExpressionRetrievalTraverser);
  }

  private TestData applyTraverser(TestData testData, TypedValueTraverser traverser) {
    // Each case keeps its id and order but is rebuilt with the traversed value and the outer test
    // data's id.
    List<TestCase> traversedTestCases = testData.getTestCases().stream()
        .map(testCase -> new TestCase(testCase.getId(), traverser.traverse(testCase.getTypedValue()),
            testData.getTestDataId()))
        .collect(Collectors.toList());
    return TestData.createTestDataFromTestCases(testData.getTestDataId(), traversedTestCases);
  }
}
