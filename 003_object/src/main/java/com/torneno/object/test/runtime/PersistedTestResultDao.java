/*
 * Persistence contract for PersistedTestResult entities keyed by Long, adding bulk save of
 * results.
 */
package com.torneno.object.test.runtime;

import com.torneno.common.persistence.GenericDao;

import java.util.List;

public interface PersistedTestResultDao extends GenericDao<PersistedTestResult, Long> {
  List<Long> savePersistedTestResults(List<PersistedTestResult> persistedTestResults);
}
