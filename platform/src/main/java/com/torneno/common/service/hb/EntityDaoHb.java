/*
 * Serves a DAO over one Hibernate-mapped class, loading rows through detached criteria narrowed by
 * the optional kind restriction in the session of the DaoContext. Queries then run in memory:
 * visible filters by role, matches evaluates the criteria tree, and page sorts, skips, limits and
 * projects rows into a PropertiesSubset whose total is the count before paging. A column value
 * comes from a registered function first, else from the object's field by reflection, with enums
 * as names. plain, compare and text normalise values so that numbers, booleans, dates and typed
 * values compare alike.
 */
package com.torneno.common.service.hb;

import com.torneno.common.persistence.GenericDaoWithRoleMap;
import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Column;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.Query;
import com.torneno.common.query.Search;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.HibernateUtils;
import com.torneno.security.acl.HasRoleMap;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.changelog.EntityRoleMapUpdateResult;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.common.RoleMappedEntity;
import com.torneno.type.Id;
import com.torneno.type.Name;
import com.torneno.type.Uuid;
import com.torneno.type.refs.GroupRef;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

/**
 * The Hibernate DAO of one kind of role-mapped design object (a mapped class, optionally narrowed
 * by a restriction), in the session of the current transaction. Criteria, sorting, paging and
 * role filtering run over the loaded objects. A column is the object's field of that name, or a
 * column function the service adds; "typeId" gives the object's type id.
 */
public class EntityDaoHb<T extends HasRoleMap & Id<Long> & Name & Uuid<String>> implements GenericDaoWithRoleMap<T, Long> {
  private final DaoContext daoContext;
  private final SecurityContextProvider scp;
  private final Class<?> entityClass;
  private final Criterion kind;
  /**
   * Named column functions that win over fields of the same name; the constructor registers typeId
   * here.
   */
  private final Map<String, Function<T, Object>> columns = new HashMap<>();

  /**
   * @param kind the restriction that selects this kind's rows of the mapped class, or null
   */
  public EntityDaoHb(DaoContext daoContext, SecurityContextProvider scp, Class<?> entityClass, Criterion kind,
      Function<? super T, Long> typeId) {
    this.daoContext = daoContext;
    this.scp = scp;
    this.entityClass = entityClass;
    this.kind = kind;
    // The method reference adapts the Function of Long to a Function of Object; getTypeId casts
    // the result back to Long.
    columns.put("typeId", typeId::apply);
  }

  /**
   * Adds a column that is no field of the objects.
   */
  public EntityDaoHb<T> column(String name, Function<T, Object> value) {
    // A name already in the map is replaced; returns this so calls can be chained.
    columns.put(name, value);
    return this;
  }

  public Long getTypeId(T t) {
    return (Long) columns.get("typeId").apply(t);
  }

  @SuppressWarnings("unchecked")
  private List<T> find(Criterion... restrictions) {
    DetachedCriteria criteria = DetachedCriteria.forClass(entityClass);
    // Every lookup goes through here, so rows of the mapped class that fail the kind restriction
    // are never returned.
    if (kind != null) {
      criteria.add(kind);
    }
    Arrays.stream(restrictions).forEach(criteria::add);
    // Runs in the current session, so the loaded objects are attached to it.
    return criteria.getExecutableCriteria(daoContext.getSession()).list();
  }

  private List<T> findIn(String property, Collection<?> values) {
    List<T> found = new ArrayList<>();
    // The values are split into parts by HibernateUtils.splitForInConstraint, each part runs its
    // own query, and the results are joined in part order.
    for (List<?> part : HibernateUtils.splitForInConstraint(values)) {
      found.addAll(find(Restrictions.in(property, part)));
    }
    return found;
  }

  @Override
  public long count() {
    // Counts by loading every row of this kind and taking the list size.
    return find().size();
  }

  /**
   * Marks the object as saved by the current user, with no earlier object, before Hibernate save
   * returns the generated id as a Long.
   */
  @Override
  public Long create(T t) {
    ((RoleMappedEntity) t).markSaved(scp.get().getUserRef().getId(), null);
    return (Long) daoContext.getSession().save(t);
  }

  @Override
  public T get(Long id) {
    // A null id gives null without a query; getOnlyElement gives null for no row.
    return id == null ? null : Iterables.getOnlyElement(find(Restrictions.idEq(id)), null);
  }

  @Override
  public List<T> get(Set<Long> ids) {
    // Ids without a row of this kind are simply left out of the list.
    return findIn("id", ids);
  }

  @Override
  public List<T> getWithContext(Set<Long> ids) {
    return get(ids);
  }

  @Override
  public List<T> getAllWithContext() {
    return find();
  }

  @Override
  public void update(T t) {
    createOrUpdate(t);
  }

  /**
   * A changed object keeps the stored object's role map (role maps change through setRoleMap
   * only) and creator.
   */
  @Override
  @SuppressWarnings("unchecked")
  public T createOrUpdate(T t) {
    // get(null) gives null, so an object without an id is created rather than updated.
    T stored = get(t.getId());
    if (stored == null) {
      create(t);
      return t;
    }
    // Copies the stored role map onto the incoming object so the merge below cannot change it.
    t.setRoleMap(stored.getRoleMap());
    ((RoleMappedEntity) t).markSaved(scp.get().getUserRef().getId(), (RoleMappedEntity) stored);
    // Merge copies the state onto the session's persistent instance and returns that instance,
    // which may not be t.
    return (T) daoContext.getSession().merge(t);
  }

  @Override
  public void delete(Long id) {
    // A missing id is ignored rather than reported.
    T t = get(id);
    if (t != null) {
      daoContext.getSession().delete(t);
    }
  }

  @Override
  public void deleteAll() {
    find().forEach(daoContext.getSession()::delete);
  }

  /**
   * Deletes every object: the system creates none of these.
   */
  @Override
  public void deleteAllNonSystem() {
    deleteAll();
  }

  @Override
  public void flush() {
    daoContext.getSession().flush();
  }

  @Override
  public void evict(T t) {
    daoContext.getSession().evict(t);
  }

  @Override
  public Map<String, Long> getIdsFromUuids(String... uuids) {
    // Uuids without a row of this kind are absent from the map.
    return findIn("uuid", Arrays.asList(uuids)).stream().collect(Collectors.toMap(Uuid::getUuid, Id::getId));
  }

  @Override
  public Map<Long, String> getUuidsFromIds(Long... ids) {
    return findIn("id", Arrays.asList(ids)).stream().collect(Collectors.toMap(Id::getId, Uuid::getUuid));
  }

  /**
   * Null uuids select every object of this kind.
   */
  @Override
  public PropertiesSubset getColumnsByUuid(Role requiredRole, Set<Role> allRoles, Set<String> uuids,
      PagingInfo pagingInfo, List<String> columnNames) {
    // Role filtering runs before paging, so the total in the result counts only visible objects.
    return page(visible(uuids == null ? find() : findIn("uuid", uuids), requiredRole, allRoles), pagingInfo,
        columnNames);
  }

  @Override
  public PropertiesSubset query(Role requiredRole, Set<Role> allRoles, Query query) {
    // Rows are built only from named columns, so a query without a projection is rejected.
    Preconditions.checkArgument(query.isProjection(), "An entity query names its columns: %s", query);
    // Loads all rows, keeps the visible ones and then applies the criteria, so the reported total
    // counts visible matching objects.
    List<T> matching = visible(find(), requiredRole, allRoles).stream().filter(t -> matches(t, query.getCriteria()))
        .collect(Collectors.toList());
    return page(matching, query.getPagingInfo(),
        query.getProjection().getColumns().stream().map(Column::getField).collect(Collectors.toList()));
  }

  @Override
  public EntityRoleMapUpdateResult setRoleMap(T t, RoleMap roleMap) {
    // Only sets the map on the object, with no session call here; the result pairs the old map
    // with the new one.
    RoleMap before = t.getRoleMap();
    t.setRoleMap(roleMap);
    return new EntityRoleMapUpdateResult(before, roleMap);
  }

  /**
   * The highest of the item's roles that its role map gives the user or one of the user's groups
   * (a system administrator holds the highest).
   */
  @Override
  public String getUserRoleName(HasRoleMap item) {
    SecurityContext sc = scp.get();
    Map<Role, RoleMapEntry> entries = item.getRoleMap(true).getEntriesByRole();
    // Takes the first of the item's roles that passes; a system administrator passes for every
    // role and so gets the first. Null when no role passes.
    return item.getRoles().stream().filter(r -> sc.isSysAdmin() || entries.containsKey(r) && holds(entries.get(r), sc)).findFirst()
        .map(Role::getName).orElse(null);
  }

  /**
   * True when the entry names the user of the context or one of the user's groups.
   */
  public static boolean holds(RoleMapEntry entry, SecurityContext sc) {
    // Groups are checked by the ids of the groups the user belongs to.
    return entry.hasPermissionInRole(sc.getName(),
        sc.getMemberGroupRefs().stream().map(GroupRef::getId).collect(Collectors.toSet()));
  }

  /**
   * Public objects and those the user holds the required role on, or all for a system administrator.
   */
  private List<T> visible(List<T> items, Role requiredRole, Set<Role> allRoles) {
    // System administrators skip the role checks entirely.
    if (scp.get().isSysAdmin()) {
      return items;
    }
    // Any other object is kept when public, or when the user's role name is sufficient for the
    // required role within allRoles.
    return items.stream()
        .filter(t -> t.isPublic() || Role.hasSufficientPrivileges(getUserRoleName(t), requiredRole, allRoles))
        .collect(Collectors.toList());
  }

  private PropertiesSubset page(List<T> items, PagingInfo pagingInfo, List<String> columnNames) {
    Stream<T> rows = items.stream();
    if (pagingInfo != null) {
      // Starts from a comparator that ties everything, so with no sort entries the stable sort
      // keeps the loaded order, and each SortInfo adds one tiebreak level.
      Comparator<T> order = (a, b) -> 0;
      for (SortInfo sort : pagingInfo.getSort()) {
        // Compares the named column of both objects with compare, so nulls come first in ascending
        // order.
        Comparator<T> by = (a, b) -> compare(column(a, sort.getField()), column(b, sort.getField()));
        order = order.thenComparing(sort.isAscending() ? by : by.reversed());
      }
      // A negative start index counts as 0; for example start 10 and batch 5 over 23 items give
      // items 10 to 14.
      rows = rows.sorted(order).skip(Math.max(0, pagingInfo.getStartIndex()));
      // A negative batch size sets no limit, returning every item from the start index on.
      if (pagingInfo.getBatchSize() >= 0) {
        rows = rows.limit(pagingInfo.getBatchSize());
      }
    }
    // Each row is an array of the requested columns in order; the total is the count before
    // paging, 23 in the example above.
    return new PropertiesSubset(rows.map(t -> columnNames.stream().map(c -> column(t, c)).toArray())
        .collect(Collectors.toList()), items.size());
  }

  private Object column(T t, String name) {
    // A registered function wins over a field of the same name.
    Function<T, Object> function = columns.get(name);
    Object value;
    if (function != null) {
      value = function.apply(t);
    } else {
      // Searches the class and its superclasses and forces access to non-public fields; an unknown
      // name yields null instead of an error.
      Field field = FieldUtils.getField(t.getClass(), name, true);
      try {
        value = field == null ? null : FieldUtils.readField(field, t, true);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    // Enums become their constant names, so they compare and print as text.
    return value instanceof Enum ? ((Enum<?>) value).name() : value;
  }

  /**
   * An empty AND or OR matches everything: the query's conditions on the object type are taken
   * out of it before it gets here.
   */
  private boolean matches(T t, Criteria criteria) {
    // No criteria match every object.
    if (criteria == null) {
      return true;
    }
    if (criteria instanceof Search) {
      // A case-insensitive substring test on the name column; for example the query Ord matches
      // Sales order.
      return text(column(t, "name")).contains(text(((Search) criteria).getQuery()));
    }
    if (criteria instanceof LogicalExpression) {
      List<Criteria> conditions = ((LogicalExpression) criteria).getConditions();
      switch (((LogicalExpression) criteria).getOperator()) {
        case NOT:
          return !matches(t, conditions.get(0));
        case OR:
          // An empty OR counts as true, as noted above; otherwise one matching condition is
          // enough.
          return conditions.isEmpty() || conditions.stream().anyMatch(c -> matches(t, c));
        default:
          // AND, and any other operator, needs every condition, and allMatch over no conditions is
          // true.
          return conditions.stream().allMatch(c -> matches(t, c));
      }
    }
    Filter<?> filter = (Filter<?>) criteria;
    Object value = column(t, filter.getField());
    // An array or collection value gives several operands, anything else exactly one.
    List<Object> operands = operands(filter.getValue());
    switch (filter.getOperator()) {
      case NOT_EQUALS:
        // True when the value equals none of the operands; a null value against a null operand
        // counts as equal.
        return operands.stream().noneMatch(o -> compare(value, o) == 0);
      case LESS_EQUALS_THAN:
        // A null value never passes a range filter, and only the first operand serves as the
        // bound.
        return value != null && compare(value, operands.get(0)) <= 0;
      case GREATER_EQUALS_THAN:
        return value != null && compare(value, operands.get(0)) >= 0;
      case STARTS_WITH:
        // Both sides are lowercased first, so Report starts with re.
        return value != null && text(value).startsWith(text(operands.get(0)));
      case INCLUDES:
        return value != null && text(value).contains(text(operands.get(0)));
      default:
        // EQUALS, IN and any other operator match when the value equals at least one operand; for
        // example an Integer 5 equals an operand 5L through plain and compare.
        return operands.stream().anyMatch(o -> compare(value, o) == 0);
    }
  }

  private static List<Object> operands(Object value) {
    Object v = plain(value);
    // The test is on the unwrapped value, so a TypedValue holding an array or collection also
    // yields several operands.
    if (v instanceof Object[]) {
      return Arrays.stream((Object[]) v).map(EntityDaoHb::plain).collect(Collectors.toList());
    }
    if (v instanceof Collection) {
      return ((Collection<?>) v).stream().map(EntityDaoHb::plain).collect(Collectors.toList());
    }
    return Collections.singletonList(v);
  }

  /**
   * Typed values unwrapped, booleans as 1 or 0, whole numbers as Long, dates as ms since epoch.
   */
  private static Object plain(Object value) {
    Object v = value;
    // Loops so that a typed value nested in another is unwrapped down to the plain value.
    while (v instanceof TypedValue) {
      v = ((TypedValue) v).getValue();
    }
    if (v instanceof Boolean) {
      // true becomes 1 and false 0, so booleans compare as numbers.
      return (Boolean) v ? 1L : 0L;
    }
    if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
      // Smaller integer types widen to Long; other Numbers pass through unchanged.
      return ((Number) v).longValue();
    }
    // A Date turns into its milliseconds since the epoch.
    return v instanceof Date ? ((Date) v).getTime() : v;
  }

  private static String text(Object value) {
    // A null value becomes the text null; the root locale keeps lowercasing independent of the
    // default locale.
    return String.valueOf(plain(value)).toLowerCase(Locale.ROOT);
  }

  /**
   * Nulls first, numbers by value, everything else as text ignoring case.
   */
  private static int compare(Object a, Object b) {
    Object x = plain(a);
    Object y = plain(b);
    if (x == null || y == null) {
      // Null sorts before any value, and two nulls tie.
      return x == null ? (y == null ? 0 : -1) : 1;
    }
    if (x instanceof Number && y instanceof Number) {
      // Mixed number types compare by double value, so 2L equals 2.0.
      return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
    }
    // Anything else compares as text ignoring case, so a number against a string compares as text,
    // and 10 sorts before 9.
    return x.toString().compareToIgnoreCase(y.toString());
  }
}
