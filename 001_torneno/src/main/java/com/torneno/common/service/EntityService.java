/*
 * Declares the full CRUD contract for entities of type T keyed by ID. It adds counting, create,
 * update, bulk deletes, uuid and id translation and role-map access to the read operations
 * inherited from EntityReadService. Access is controlled per operation. The Action enum names the
 * guarded operations, and requiredRoleFor gives the role an action needs. The
 * ensureSufficientPrivileges overloads and inRequiredRoleFunction check a caller against such a
 * role.
 */
package com.torneno.common.service;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Query;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.google.common.base.Function;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base interface for services that need to go some type of storage. Included here is the default CRUD interface and an
 * Action enum and related methods for controlling access at the action level.
 */
public interface EntityService<T, ID> extends EntityReadService<T, ID> {
  /**
   * The lowercase constants match the names of the guarded methods, and requiredRoleFor and the
   * three-argument ensureSufficientPrivileges each take one of them.
   */
  enum Action {
    create, get, update, delete, getRoleMap, setRoleMap
  }

  long count();

  ID create(T t);

  @Override
  T get(ID id) throws InsufficientPrivilegesException, ObjectNotFoundException;

  @Override
  List<T> get(Set<ID> ids);

  List<T> getAll();

  List<T> getForIa(Set<ID> ids);

  /**
   * Keyed by uuid with ids as values, while getUuidsFromIds below gives the reverse mapping from
   * ids to uuids.
   */
  Map<String, ID> getIdsFromUuids(String... uuids);

  Map<ID, String> getUuidsFromIds(ID... ids);

  @Override
  PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> columns);

  @Override
  PropertiesSubset query(Query query);

  T update(T t) throws InsufficientPrivilegesException;

  void delete(ID id) throws InsufficientPrivilegesException, ObjectNotFoundException;

  void deleteAllNonSystem();

  void deleteAll();

  RoleMap getRoleMap(ID id) throws ObjectNotFoundException, InsufficientPrivilegesException;

  void setRoleMap(ID id, RoleMap roleMap) throws ObjectNotFoundException, InsufficientPrivilegesException;

  void ensureSufficientPrivileges(ID id, Role required) throws InsufficientPrivilegesException;

  void ensureSufficientPrivileges(ID id, Role required, Action action) throws InsufficientPrivilegesException;

  Function<T, Boolean> inRequiredRoleFunction(Role required);

  Role requiredRoleFor(Action action);

}
