package com.torneno.object.test;

import com.torneno.suiteapi.type.TypedValue;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A service for saving and loading test data for design objects. A single set of test data
 * corresponds to a specific object uuid and version id, identified by a {@link TestDataId}.
 */
public interface TestDataService {

  /**
   * Persists test data values, linked to the given {@link TestDataId}.
   *
   * @param testDataId       Uniquely identifies which object this test data belongs to
   * @param testCaseTvs      The list of test case values to persist
   * @return A list IDs for the persisted test case values
   */
  List<Long> saveTestData(final TestDataId testDataId, final List<TypedValue> testCaseTvs);

  /**
   * Persists test data for one {@link TestData} instance.
   *
   * @param testData  The test data instance to save
   * @return A list IDs for the persisted test case values
   */
  List<Long> saveTestData(final TestData testData);

  /**
   * Persists test data for multiple {@link TestData} instances.
   * @param testDataInstances The test data instances to save
   * @return A list IDs for the persisted test case values
   */
  List<Long> saveTestData(final List<TestData> testDataInstances);

  /**
   * Deletes test data for the given list of test data ids.
   * @param testDataIds Ids specifying which test data to delete
   */
  void deleteTestData(List<TestDataId> testDataIds);

  /**
   * Deletes test data for the given {@link TestDataId}.
   *
   * @param testDataId - Id specifying which test data to delete
   */
  void deleteTestData(TestDataId testDataId);

  /**
   * Loads test data for the given {@link TestDataId} if present.
   *
   * @param testDataId Uniquely identifies which object this test data belongs to
   * @return The test data (if present)
   */
  Optional<TestData> loadTestData(TestDataId testDataId);

  /**
   * Loads test data for the given list of test data ids.
   *
   * @param testDataIds Ids specifying which test data to load
   * @return A list of the corresponding test data instances
   */
  List<TestData> loadTestData(List<TestDataId> testDataIds);

  /**
   * Retrieves a single {@link TestData.TestCase} for a test case id.
   *
   * @param testCaseId - The id for the test case to search for
   * @return Test case with value
   */
  TestData.TestCase getTestCase(Long testCaseId);

  /**
   * Retrieves {@link TestData.TestCase}s for a set of test case ids.
   *
   * @param testCaseIds The set of test case ids to search for
   * @return List of test cases with values.
   */
  List<TestData.TestCase> getTestCases(Set<Long> testCaseIds);

  /**
   * Deletes all test data for the given object type.
   * @param objectType QName of the object type
   */
  void deleteAllTestDataForObjectType(QName objectType);

  /**
   * Deletes all test data that is not system test data.
   */
  @VisibleForTesting
  void deleteAllNonSystem();
}
