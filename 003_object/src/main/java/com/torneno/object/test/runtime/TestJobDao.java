/*
 * Adds test-job persistence beyond the generic DAO: listing ids, bulk deletion, and finding jobs
 * created before a timestamp.
 */
package com.torneno.object.test.runtime;

import com.torneno.common.persistence.GenericDao;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface TestJobDao extends GenericDao<TestJob, Long> {
    Set<Long> getAllIds();
    void deleteTestJobs(Collection<TestJob> testJobs);
    List<TestJob> getTestJobsCreatedBefore(long timestamp);
}
