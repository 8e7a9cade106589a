/*
 * Generic Hibernate CRUD on one entity class. The constructor reads the entity name from the
 * subclass's type argument, and every read and write then uses that name with the session
 * DaoContext gives for the current transaction. Single-entity methods go through Session directly.
 * List, count and paging methods build Criteria from DetachedCriteria, so subclasses can pass
 * their own restrictions to the protected helpers.
 */
package com.torneno.rdbms.hb;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.audit.HasAuditInfo;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * The base of the Hibernate DAOs: stores and reads the entity named by the subclass's type
 * argument, whose entity name is its class name, in the session of the current transaction.
 */
public abstract class GenericDaoHbImpl<T, ID extends Serializable> implements GenericDao<T, ID> {
  /**
   * Gives the session on each call rather than holding one, so each operation uses the current
   * transaction's session.
   */
  private final DaoContext daoContext;
  /**
   * Fully qualified class name of T, used as the Hibernate entity name in every call.
   */
  private final String entityName;

  protected GenericDaoHbImpl(DaoContext daoContext) {
    this.daoContext = daoContext;
    // Walks up from the runtime class to the class that extends GenericDaoHbImpl with type
    // arguments. For example, FooDao extends GenericDaoHbImpl<com.x.Foo, Long> gives "com.x.Foo",
    // even when FooDao is itself subclassed.
    Class<?> c = getClass();
    while (!(c.getGenericSuperclass() instanceof ParameterizedType
      && ((ParameterizedType) c.getGenericSuperclass()).getRawType() == GenericDaoHbImpl.class)) {
      c = c.getSuperclass();
    }
    // The first type argument must be a concrete class; the cast to Class fails for a type
    // variable.
    this.entityName = ((Class<?>) ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[0]).getName();
  }

  protected Session getSession() {
    return daoContext.getSession();
  }

  protected String getEntityName() {
    return entityName;
  }

  /**
   * Stores a new entity; one that keeps audit information and has no creator gets the current user.
   */
  @Override
  @SuppressWarnings("unchecked")
  public ID create(T t) {
    // Only a missing creator is filled in, so a creator set by the caller is kept.
    if (t instanceof HasAuditInfo && ((HasAuditInfo) t).getAuditInfo().getCreatedBy() == null) {
      ((HasAuditInfo) t).getAuditInfo().setCreatedBy(SpringSecurityContextHelper.getCurrentSecurityContext().getUserRef());
    }
    // save returns the generated identifier, which is cast unchecked to ID.
    return (ID) getSession().save(entityName, t);
  }

  public List<ID> create(List<T> ts) {
    // Creates the entities one at a time in list order and returns their ids in the same order.
    return ts.stream().map(this::create).collect(Collectors.toList());
  }

  @Override
  @SuppressWarnings("unchecked")
  public T get(ID id) {
    // Session.get returns null when no row has this id.
    return (T) getSession().get(entityName, id);
  }

  @Override
  public List<T> get(Set<ID> ids) {
    List<T> result = new ArrayList<>();
    // Runs one IN query on "id" for each part returned by HibernateUtils.splitForInConstraint and
    // concatenates the results. Ids with no row just give nothing, and the result order follows
    // the queries, not the set.
    for (List<ID> part : HibernateUtils.splitForInConstraint(ids)) {
      result.addAll(getListByCriteria(DetachedCriteria.forEntityName(entityName).add(Restrictions.in("id", part))));
    }
    return result;
  }

  public List<T> getAll() {
    return getListByCriteria(DetachedCriteria.forEntityName(entityName));
  }

  @SuppressWarnings("unchecked")
  public Set<ID> getAllIds() {
    // Projects the id only, so no entities are loaded. The LinkedHashSet keeps the query's order.
    return new LinkedHashSet<>((List<ID>) DetachedCriteria.forEntityName(entityName).setProjection(Projections.id())
      .getExecutableCriteria(getSession()).list());
  }

  @Override
  public void update(T t) {
    // merge copies the state onto the persistent instance; the passed object itself does not
    // become attached to the session.
    getSession().merge(entityName, t);
  }

  public void update(List<T> ts) {
    ts.forEach(this::update);
  }

  /**
   * Deletes the entity with this id; nothing happens when there is none.
   */
  @Override
  public void delete(ID id) {
    // Loads the entity first because Session.delete needs the instance, and a missing row makes
    // this a no-op.
    T t = get(id);
    if (t != null) {
      getSession().delete(entityName, t);
    }
  }

  @Override
  public void deleteAll() {
    // Loads every entity and deletes them one at a time, so the cost grows with the table's size.
    getAll().forEach(t -> getSession().delete(entityName, t));
  }

  /**
   * Deletes every entity: the system creates none of them.
   */
  @Override
  public void deleteAllNonSystem() {
    deleteAll();
  }

  @SuppressWarnings("unchecked")
  protected List<T> getListByCriteria(DetachedCriteria criteria) {
    // Binds the detached criteria to the current session at call time.
    return criteria.getExecutableCriteria(getSession()).list();
  }

  @SuppressWarnings("unchecked")
  protected T getUniqueResultByCriteria(DetachedCriteria criteria) {
    // uniqueResult gives null when no row matches and throws when more than one does.
    return (T) criteria.getExecutableCriteria(getSession()).uniqueResult();
  }

  /**
   * The page of the criteria's results that the paging asks for, sorted as it asks, ignoring
   * case when asked; distinct root entities only when asked.
   */
  @SuppressWarnings("unchecked")
  protected List<T> getListByCriteriaAndPagingInfo(DetachedCriteria criteria, PagingInfo pagingInfo, boolean ignoreCase,
    boolean distinct) {
    Criteria executable = criteria.getExecutableCriteria(getSession());
    // Orders are added in the given sequence, so the first SortInfo is the primary sort key.
    for (SortInfo sort : pagingInfo.getSort()) {
      Order order = sort.isAscending() ? Order.asc(sort.getField()) : Order.desc(sort.getField());
      executable.addOrder(ignoreCase ? order.ignoreCase() : order);
    }
    if (distinct) {
      // Hibernate removes duplicate root entities from the fetched rows in memory.
      executable.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
    }
    executable.setFirstResult(pagingInfo.getStartIndex());
    // A negative batch size means no limit. For example, start 20 and size 10 returns rows 21 to
    // 30, while start 20 and size -1 returns every row from the 21st.
    if (pagingInfo.getBatchSize() >= 0) {
      executable.setMaxResults(pagingInfo.getBatchSize());
    }
    return executable.list();
  }

  protected long getCountByCriteria(DetachedCriteria criteria) {
    // setProjection is applied to the caller's criteria itself, so that object counts rows
    // afterwards. Hibernate returns the row count as a Long.
    return (Long) criteria.setProjection(Projections.rowCount()).getExecutableCriteria(getSession()).uniqueResult();
  }
}
