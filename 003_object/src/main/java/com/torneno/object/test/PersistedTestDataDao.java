package com.torneno.object.test;

import com.torneno.common.persistence.GenericDao;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A Dao interface for persisted test data.
 */
public interface PersistedTestDataDao extends GenericDao<PersistedTestData, Long> {

  PersistedTestData getTestCase(TestCaseId testCaseId);

  List<PersistedTestData> getTestData(TestDataId testDataId);

  /**
   * Returns one entry per requested id, in request order.
   */
  List<List<PersistedTestData>> getTestData(List<TestDataId> testDataIds);

  /**
   * Removes every stored test case under the id.
   */
  void deleteTestData(TestDataId testDataId);

  void deleteAllTestDataForObjectType(QName typeQName);

  /**
   * Get all test data, mostly just for testing.
   */
  List<PersistedTestData> getAll();

}
