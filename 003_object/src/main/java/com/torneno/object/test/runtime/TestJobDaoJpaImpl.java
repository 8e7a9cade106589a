/*
 * Hibernate-backed test job DAO that deletes jobs in bulk with HQL delete statements, removing
 * dependent rows before the jobs themselves, and finds old jobs by their created timestamp.
 */
package com.torneno.object.test.runtime;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.rdbms.hb.HibernateUtils;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class TestJobDaoJpaImpl extends GenericDaoHbImpl<TestJob, Long> implements TestJobDao {

	public TestJobDaoJpaImpl(DaoContext daoContext) {
		super(daoContext);
	}

	@Override
	public void deleteAllNonSystem() {
		// Deletes every job that getAll returns, through the same bulk path as the cleanup.
		deleteTestJobs(getAll());
	}

	@Override
	public Set<Long> getAllIds() {
		return super.getAllIds();
	}

	@Override
	public void deleteTestJobs(Collection<TestJob> testJobs) {
		// An empty collection returns at once, so no query or flush is issued.
		if (testJobs.isEmpty()) {
			return;
		}

		final Session session = getSession();

		// The ids are gathered into a set, which drops duplicates, and then split into batches for
		// the in clause.
		List<List<Long>> splitIds = HibernateUtils.splitForInConstraint(testJobs.stream().map(TestJob::getId).collect(Collectors.toSet()));

		// For each batch, the sources, queued cases and results that point at these jobs are
		// deleted before the job rows, so no dependent row is left referring to a removed job.
		splitIds.forEach(x -> {
			session.createQuery("delete from " + TestJobSource.class.getName() + " where testJob.id in :ids")
					.setParameterList("ids", x)
					.executeUpdate();
			session.createQuery("delete from " + QueuedTestCase.class.getName() + " where testJob.id in :ids")
					.setParameterList("ids", x)
					.executeUpdate();
			session.createQuery("delete from " + PersistedTestResult.class.getName() + " where testJob.id in :ids")
					.setParameterList("ids", x)
					.executeUpdate();
			session.createQuery("delete from " + getEntityName() + " where id in :ids")
					.setParameterList("ids", x)
					.executeUpdate();
		});

		session.flush();
	}

	@Override
	public List<TestJob> getTestJobsCreatedBefore(long timestamp) {
		final DetachedCriteria detachedCriteria = DetachedCriteria.forEntityName(getEntityName());
		// The comparison is less-or-equal, so a job created exactly at the cutoff is included.
		detachedCriteria.add(Restrictions.le("createdTsLong", timestamp));

		return getListByCriteria(detachedCriteria);
	}
}
