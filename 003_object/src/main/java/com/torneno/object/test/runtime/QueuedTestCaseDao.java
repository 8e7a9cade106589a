package com.torneno.object.test.runtime;

import com.torneno.common.persistence.GenericDao;

import java.util.List;

public interface QueuedTestCaseDao extends GenericDao<QueuedTestCase, Long> {
  /**
   * Return the top N waiting QueuedTestCases based on when the record was started and mark them as running
   */
  List<QueuedTestCase> getTestCasesAndMarkAsRunning(int numberOfTestCasesToGet);

  /**
   * Update the status of the list of QueuedTestCases
   */
  void setTestCasesStatus(List<QueuedTestCase> queuedTestCase,  QueueStatus status);

  /**
   * Running cases whose start time is at or before startedTs, given in epoch milliseconds.
   */
  List<QueuedTestCase> getRunningTestCasesStartedBefore(Long startedTs);
}
