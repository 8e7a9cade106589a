/*
 * Hibernate storage of test cases. Each row carries an object UUID, a version id, the type QName
 * as a string and a test case index. Single-set lookups and deletes share the restrictions from
 * getBaseCriteria. The batched getTestData instead queries by UUID and version through
 * HibernateUtils.generateSafeAndOr and regroups the rows in memory by a string key. Deletion loads
 * row ids first and removes rows one at a time.
 */
package com.torneno.object.test;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.rdbms.hb.HibernateUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;

/**
 * Hibernate implementation of {@link PersistedTestDataDao} based on GenericDaoHbImpl.
 */
public class PersistedTestDataDaoJpaImpl extends GenericDaoHbImpl<PersistedTestData, Long> implements PersistedTestDataDao {

  public PersistedTestDataDaoJpaImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public PersistedTestData getTestCase(TestCaseId testCaseId) {
    // The base criteria narrow the query to one test data set, and the index picks one case from
    // it. getUniqueResultByCriteria expects at most one matching row.
    DetachedCriteria detachedCriteria = getBaseCriteria(testCaseId.getTestDataId());
    detachedCriteria.add(Restrictions.eq("testCaseIndex", testCaseId.getTestCaseIndex()));
    return (PersistedTestData) getUniqueResultByCriteria(detachedCriteria);
  }

  @Override
  public List<PersistedTestData> getTestData(TestDataId testDataId) {
    DetachedCriteria detachedCriteria = getBaseCriteria(testDataId);
    return getListByCriteria(detachedCriteria);
  }


  @Override
  public void deleteTestData(TestDataId testDataId) {
    // Ids are fetched first and each row is deleted on its own rather than through a bulk
    // statement.
    List<Long> testCaseIds = getTestCaseIds(testDataId);
    for (Long testCaseId : testCaseIds) {
      delete(testCaseId);
    }
  }

  private List<Long> getTestCaseIds(TestDataId testDataId) {
    DetachedCriteria detachedCriteria = getBaseCriteria(testDataId);
    // Projecting to the id loads only primary keys, not whole entities.
    detachedCriteria.setProjection(Projections.id());
    return (List<Long>) detachedCriteria.getExecutableCriteria(getSession()).list();
  }

  private DetachedCriteria getBaseCriteria(TestDataId testDataId) {
    DetachedCriteria detachedCriteria = DetachedCriteria.forEntityName(getEntityName());
    detachedCriteria.add(Restrictions.eq("objectUuid", testDataId.getObjectUuid()));
    // A null version id adds no version restriction, so every version of that UUID and type
    // matches. For example, deleteTestData with a null version removes the rows for all versions.
    Long version = testDataId.getObjectVersionId();
    if (version != null) {
      detachedCriteria.add(Restrictions.eq("objectVersionId", version));
    }
    // The type is stored as QName.toString() text, so the comparison uses the same text form.
    detachedCriteria.add(Restrictions.eq("objectType", testDataId.getObjectType().toString()));
    return detachedCriteria;
  }

  @Override
  public List<List<PersistedTestData>> getTestData(List<TestDataId> testDataIds) {
    /*
     * The results are fetched in batches via generateSafeAndOr and then grouped in memory,
     * so that they can be returned in the order of the requested ids.
     */
    if (testDataIds.isEmpty()) {
      // Empty input returns an empty list without running any query.
      return Lists.newArrayList();
    }
    List<Pair<SimpleExpression, SimpleExpression>> andList = new ArrayList<>();
    for (TestDataId testDataId : testDataIds) {
      // Type is not part of the query. It enters only through the grouping key below, so fetched
      // rows whose type differs from the requested one are not returned.
      andList.add(Pair.of(
          Restrictions.eq("objectVersionId", testDataId.getObjectVersionId()),
          Restrictions.eq("objectUuid", testDataId.getObjectUuid())));
    }
    List<PersistedTestData> flattenedTestDataList = new ArrayList<>();
    // Each disjunction produced from the pairs is queried separately, and all rows are appended
    // into one flat list.
    for (Disjunction testOr : HibernateUtils.generateSafeAndOr(andList)) {
      DetachedCriteria detachedCriteria = DetachedCriteria.forEntityName(getEntityName());
      detachedCriteria.add(testOr);
      flattenedTestDataList.addAll(getListByCriteria(detachedCriteria));
    }
    // The key joins UUID, version and QName text. For example, UUID "u1", version 3 and a QName
    // with local part "rule" and no namespace give "u1_3_rule".
    final Map<String, List<PersistedTestData>> groupedTestData = flattenedTestDataList.stream()
        .collect(Collectors.groupingBy(testData ->
            getTestDataSortingId(
                testData.getObjectUuid(),
                testData.getObjectVersionId(),
                testData.getObjectTypeQName())));
    final List<List<PersistedTestData>> testDataList = new ArrayList<>(testDataIds.size());
    // The output has one entry per requested id, in request order. Duplicate ids get the same
    // list, and ids with no rows get null from the map lookup.
    for (TestDataId testDataId : testDataIds) {
      String sortingId = getTestDataSortingId(testDataId.getObjectUuid(), testDataId.getObjectVersionId(), testDataId.getObjectType());
      testDataList.add(groupedTestData.get(sortingId));
    }
    return testDataList;
  }

  @Override
  @VisibleForTesting
  public void deleteAllTestDataForObjectType(QName typeQName) {
    List<PersistedTestData> allTestDataOfGivenType = getAllTestDataForObjectType(typeQName);
    // Each loaded row triggers a deleteTestData for its UUID and version, so a set with n cases is
    // targeted n times.
    allTestDataOfGivenType.stream().forEach(testData ->
      deleteTestData(
          new TestDataId(testData.getObjectUuid(), testData.getObjectVersionId(), typeQName)
      )
    );
  }

  private List<PersistedTestData> getAllTestDataForObjectType(QName typeQName) {
    Criterion objectTypeCriterion = Restrictions.eq("objectType", typeQName.toString());
    DetachedCriteria objectTypeCriteria = DetachedCriteria.forEntityName(getEntityName()).add(objectTypeCriterion);
    return getListByCriteria(objectTypeCriteria);
  }

  @Override
  @VisibleForTesting
  public List<PersistedTestData> getAll() {
    // Returns every row of the entity with no restriction.
    return getSession().createCriteria(getEntityName()).list();
  }

  private static String getTestDataSortingId(String objectUuid, Long objectVersionId, QName objectType) {
    // A null version id is rendered as "null" in the key, and the same rendering is used for both
    // rows and requested ids.
    return objectUuid + "_" + objectVersionId + "_" + objectType;
  }
}
