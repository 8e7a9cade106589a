/*
 * Implements the bulk save by passing the list to the inherited generic create and returning its
 * result as the list of Long ids.
 */
package com.torneno.object.test.runtime;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

import java.util.List;

public class PersistedTestResultDaoJpaImpl extends GenericDaoHbImpl<PersistedTestResult, Long> implements PersistedTestResultDao {
  public PersistedTestResultDaoJpaImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public List<Long> savePersistedTestResults(List<PersistedTestResult> persistedTestResults) {
    return create(persistedTestResults);
  }
}
