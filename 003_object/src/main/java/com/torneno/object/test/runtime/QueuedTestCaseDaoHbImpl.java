/*
 * Hibernate DAO that reads queued test cases by status and stamps every status change with the
 * current time. Fetching waiting cases and marking them running happen in one call, so callers
 * receive cases already flagged RUNNING.
 */
package com.torneno.object.test.runtime;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.sql.Timestamp;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate implementation of {@link QueuedTestCaseDao}.
 */
public class QueuedTestCaseDaoHbImpl extends GenericDaoHbImpl<QueuedTestCase, Long> implements QueuedTestCaseDao {
  public QueuedTestCaseDaoHbImpl(DaoContext daoContext){
    super(daoContext);
  }

  @Override
  public List<QueuedTestCase> getTestCasesAndMarkAsRunning(int numberOfTestCasesToGet) {
    // Takes the oldest WAITING rows by startedLong, up to the given count.
    List<QueuedTestCase> results = getTestCasesByStatus(QueueStatus.WAITING, numberOfTestCasesToGet);
    updateStatus(results, QueueStatus.RUNNING);
    return results;
  }

  @Override
  public void setTestCasesStatus(List<QueuedTestCase> queuedTestCase,  QueueStatus status) {
    updateStatus(queuedTestCase, status);
  }

  @Override
  public List<QueuedTestCase> getRunningTestCasesStartedBefore(Long startedTs) {
    DetachedCriteria criteria = DetachedCriteria.forEntityName(getEntityName());
    // Inclusive bound: a case started exactly at startedTs is also returned.
    criteria.add(Restrictions.le("startedLong", startedTs));
    criteria.add(Restrictions.eq("status", QueueStatus.RUNNING));
    return this.getListByCriteria(criteria);
  }

  /**
   * Every status change also resets startedTs to now, so a case moved to RUNNING is timed from
   * when it was claimed, not from when it was queued.
   */
  private void updateStatus(List<QueuedTestCase> results, QueueStatus status) {
    results.forEach(queuedTestCase -> {
        queuedTestCase.setStatus(status);
        queuedTestCase.setStartedTs(new Timestamp(System.currentTimeMillis()));
      });
    update(results);
  }

  private List<QueuedTestCase> getTestCasesByStatus(QueueStatus status, int limitBy) {
    DetachedCriteria criteria = DetachedCriteria.forEntityName(getEntityName());
    criteria.add(Restrictions.eq("status", status));
    // First page of limitBy rows, sorted by startedLong ascending so the oldest come first.
    PagingInfo pagingInfo = new PagingInfo(0, limitBy, new SortInfo("startedLong", true));
    return this.getListByCriteriaAndPagingInfo(criteria, pagingInfo, false, false);
  }
}
