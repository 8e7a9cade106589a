package com.torneno.common.service.hb;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.service.EntityServiceTxImpl;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.monitoring.MdoMetricsCollector;
import com.torneno.object.AppianObjectEntityService;
import com.torneno.object.locking.DesignObjectLockService;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.security.acl.HasRoleMap;
import com.torneno.security.acl.Role;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.changelog.SecurityAuditLogger;
import com.torneno.security.user.service.KdbRdbmsIdBinder;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.type.Id;
import com.torneno.type.Name;
import com.torneno.type.Uuid;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.hibernate.criterion.Criterion;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base of the program's entity-backed design object services, over an {@link EntityDaoHb}, for an
 * object type whose roles run from the highest to the lowest: creating, deleting and setting the
 * role map need the highest, updating the second, reading the role map the second lowest and
 * reading the lowest.
 */
@Transactional
public abstract class HbEntityService<T extends HasRoleMap & Id<Long> & Name & Uuid<String>>
    extends EntityServiceTxImpl<T, EntityDaoHb<T>, Long> implements AppianObjectEntityService {
  private final String subsystem;
  private final List<Role> roles;

  protected HbEntityService(EntityDaoHb<T> dao, Deps deps, String subsystem, Collection<Role> roles) {
    super(dao, deps.scp, deps.binder, deps.auditLogger, deps.lockService, deps.metrics);
    this.subsystem = subsystem;
    this.roles = ImmutableList.copyOf(roles);
  }

  @Override
  protected String getMetricSubsystemName() {
    return subsystem;
  }

  @Override
  protected Long getTypeId(T entity) {
    return getDao().getTypeId(entity);
  }

  @Override
  protected ImmutableSet<Role> getAllRoles() {
    return ImmutableSet.copyOf(roles);
  }

  /**
   * Null for a type without roles, which only system administrators may use.
   */
  @Override
  public Role requiredRoleFor(Action action) {
    if (roles.isEmpty()) {
      return null;
    }
    switch (action) {
      case get:
        return roles.get(roles.size() - 1);
      case getRoleMap:
        return roles.get(Math.max(0, roles.size() - 2));
      case update:
        return roles.get(Math.min(1, roles.size() - 1));
      default:
        return roles.get(0);
    }
  }

  @Override
  protected InsufficientPrivilegesException buildInsufficientPrivilegesException(String username, Object entityId) {
    return new InsufficientPrivilegesException(username, entityId, ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED,
        username, subsystem, entityId);
  }

  @Override
  protected ObjectNotFoundException buildObjectNotFoundException(Object identifier) {
    return new ObjectNotFoundException(identifier, ErrorCode.APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST, subsystem,
        identifier);
  }

  /**
   * Ids holding null (a selection of the whole type) select every object the user may read.
   */
  @Override
  public PropertiesSubset getColumnsById(Set<Long> ids, PagingInfo pagingInfo, List<String> columns) {
    Set<String> uuids = all(ids) ? null : ImmutableSet.copyOf(getUuidsFromIds(ids.toArray(new Long[0])).values());
    return getColumnsByUuid(uuids, pagingInfo, columns);
  }

  /**
   * Ids holding null stand for every object, as in getColumnsById.
   */
  @Override
  public Map<Long, String> getUserRoleNames(Set<Long> ids) {
    return super.getUserRoleNames(
        all(ids) ? getDao().getAllWithContext().stream().map(t -> t.getId()).collect(Collectors.toSet()) : ids);
  }

  private static boolean all(Set<Long> ids) {
    return ids.stream().anyMatch(Objects::isNull);
  }

  @Override
  public void delete(Long id) throws InsufficientPrivilegesException, ObjectNotFoundException {
    validateExists(getDao().get(id), id);
    super.delete(id);
  }

  /**
   * The object with the uuid, read as get(id) reads it.
   */
  protected T getByUuid(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException {
    Long id = getIdsFromUuids(uuid).get(uuid);
    if (id == null) {
      throw buildObjectNotFoundException(uuid);
    }
    return get(id);
  }

  /**
   * What every entity service uses besides its DAO.
   */
  public static final class Deps {
    private final DaoContext daoContext;
    private final SecurityContextProvider scp;
    private final KdbRdbmsIdBinder binder;
    private final SecurityAuditLogger auditLogger;
    private final DesignObjectLockService lockService;
    private final MdoMetricsCollector metrics;

    public Deps(DaoContext daoContext, SecurityContextProvider scp, KdbRdbmsIdBinder binder,
        SecurityAuditLogger auditLogger, DesignObjectLockService lockService, MdoMetricsCollector metrics) {
      this.daoContext = daoContext;
      this.scp = scp;
      this.binder = binder;
      this.auditLogger = auditLogger;
      this.lockService = lockService;
      this.metrics = metrics;
    }

    /**
     * A DAO of the objects of the mapped class that meet the restriction (none when null).
     */
    public <T extends HasRoleMap & Id<Long> & Name & Uuid<String>> EntityDaoHb<T> dao(Class<?> entityClass,
        Criterion kind, Function<? super T, Long> typeId) {
      return new EntityDaoHb<>(daoContext, scp, entityClass, kind, typeId);
    }
  }
}
