/*
 * Groups the test case values saved for one object under its TestDataId, each held as a TestCase
 * that may carry a persisted id. The typed-value factory builds cases without ids, while the other
 * factory keeps whatever cases it is given. The accessors derive id lists, typed-value lists or
 * Variant arrays from the cases on each call. EXCLUDE_TEST_CASE_IDS_EQUIVALENCE compares instances
 * by test data id and values only.
 */
package com.torneno.object.test;

import com.torneno.core.API;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.base.Equivalence;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Represents test data values defined for an object, identified by a {@link TestDataId}.
 *
 * This class has a private constructor - instantiating objects of this class can be done through
 * the static factory methods: {@link #createTestDataFromTestCases} and {@link
 * #createTestDataFromTypedValues}.
 */
public final class TestData {
  private final TestDataId testDataId;
  private final List<TestCase> testCases;

  public static TestData createTestDataFromTestCases(TestDataId testDataId,
      List<TestCase> testCases) {
    return new TestData(testDataId, testCases);
  }

  public static TestData createTestDataFromTypedValues(
      TestDataId testDataId, List<TypedValue> testCaseTvs) {
    Objects.requireNonNull(testCaseTvs, "testCaseTvs required");
    List<TestCase> testCases =
        testCaseTvs.stream()
            .map(tv -> new TestCase(tv, testDataId))
            .collect(Collectors.toList());
    return new TestData(testDataId, testCases);
  }

  private TestData(TestDataId testDataId, List<TestCase> testCases) {
    this.testDataId = Objects.requireNonNull(testDataId, "testDataId required");
    this.testCases = Objects.requireNonNull(testCases, "testCases required");
  }

  public TestDataId getTestDataId() {
    return testDataId;
  }

  /**
   * Returns the stored list itself: the list passed to the factory or the one built from the typed
   * values.
   */
  public List<TestCase> getTestCases() {
    return testCases;
  }

  /**
   * Cases without a persisted id contribute null entries.
   */
  public List<Long> getTestCaseIds() {
    return testCases.stream()
        .map(TestCase::getId)
        .collect(Collectors.toList());
  }

  public List<TypedValue> getTestCaseValues() {
    return testCases.stream()
        .map(testCase -> testCase.getTypedValue())
        .collect(Collectors.toList());
  }

  /**
   * Each call converts every case again, from typed value to value to Variant. For a case built
   * from a Value, this first fills its cached typed value.
   */
  public Variant[] getTestValuesAsValues() {
    return testCases.stream()
        .map(testCase -> testCase.getTypedValue())
        .map(testCaseTv -> API.typedValueToValue(testCaseTv))
        .map(testCaseValue -> new Variant(testCaseValue))
        .toArray(size -> new Variant[size]);
  }

  public static final Equivalence<TestData> EXCLUDE_TEST_CASE_IDS_EQUIVALENCE =
      new Equivalence<TestData>() {

        @Override
        protected boolean doEquivalent(TestData a, TestData b) {
          // Ignores TestCase ids, so two TestData with the same id and values are equivalent even
          // if one was loaded with ids and the other built without. doHash uses the same two parts
          // to stay consistent.
          return Objects.equals(a.testDataId, b.testDataId)
              && Objects.equals(a.getTestCaseValues(), b.getTestCaseValues());
        }

        @Override
        protected int doHash(TestData t) {
          return Objects.hash(t.testDataId, t.getTestCaseValues());
        }
      };

  /**
   * Represents a single test data point for an object. This class associates an id with a single
   * test case value, held as a typed value or a value and converted lazily between the two.
   */
  public static class TestCase {
    /**
     * Null for cases that have not been persisted.
     */
    private Long id;
    private TypedValue testCaseTv;
    private Value testCaseValue;
    private TestDataId testDataId;

    /**
     * Used by createTestDataFromTypedValues for cases not yet stored.
     */
    public TestCase(TypedValue testCaseTv, TestDataId testDataId) {
      this(null, testCaseTv, testDataId);
    }

    public TestCase(Long id, TypedValue testCaseTv, TestDataId testDataId) {
      this.id = id;
      this.testCaseTv = testCaseTv;
      this.testDataId = testDataId;
    }

    public TestCase(Long id, Value testCaseValue, TestDataId testDataId) {
      this.id = id;
      this.testCaseValue = testCaseValue;
      this.testDataId = testDataId;
    }

    public Long getId() {
      return id;
    }

    public TypedValue getTypedValue() {
      // Converts once from the stored Value and caches the result, so later calls return the same
      // object.
      if (testCaseTv == null) {
        this.testCaseTv = API.valueToTypedValue(testCaseValue);
      }

      return testCaseTv;
    }

    public Value getValue() {
      // Mirrors getTypedValue: converts once from the typed value and keeps the result.
      if (testCaseValue == null) {
        this.testCaseValue = API.typedValueToValue(testCaseTv);
      }

      return testCaseValue;
    }

    public TestDataId getTestDataId() {
      return testDataId;
    }
  }

  @Override
  public String toString() {
    return "TestData [" + testDataId + ", testCases=" + testCases + "]";
  }
}
