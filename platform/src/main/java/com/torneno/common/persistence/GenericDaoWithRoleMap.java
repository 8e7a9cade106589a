package com.torneno.common.persistence;

import com.torneno.common.query.Query;
import com.torneno.security.acl.HasRoleMap;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.changelog.EntityRoleMapUpdateResult;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores entities that carry a role map, and reads them as the current user sees them. Role maps
 * are held in their database form.
 */
public interface GenericDaoWithRoleMap<T, ID> extends GenericDao<T, ID> {
  long count();

  /**
   * The entities with their role maps loaded.
   */
  List<T> getWithContext(Set<ID> ids);

  List<T> getAllWithContext();

  /**
   * Saves a new or changed entity and returns the stored instance.
   */
  T createOrUpdate(T t);

  void flush();

  /**
   * Detaches the entity, so later changes to it are not stored.
   */
  void evict(T t);

  Map<String, ID> getIdsFromUuids(String... uuids);

  Map<ID, String> getUuidsFromIds(ID... ids);

  /**
   * The columns of the entities with the uuids that the current user holds the required role on,
   * or any of the roles at least as strong.
   */
  PropertiesSubset getColumnsByUuid(Role requiredRole, Set<Role> allRoles, Set<String> uuids, PagingInfo pagingInfo,
    List<String> columns);

  /**
   * Runs a query over the entities that the current user holds the required role on.
   */
  PropertiesSubset query(Role requiredRole, Set<Role> allRoles, Query query);

  EntityRoleMapUpdateResult setRoleMap(T t, RoleMap roleMap);

  /**
   * The name of the current user's role on the item, or null when the user holds none.
   */
  String getUserRoleName(HasRoleMap item);
}
