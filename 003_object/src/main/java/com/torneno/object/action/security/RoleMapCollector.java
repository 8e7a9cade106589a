package com.torneno.object.action.security;

import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Map;
import java.util.Set;

/**
 * Responsible for collecting (fetching, storing) role maps for the objects this service supports.
 * An object cannot be added to a role map unless it is a valid, non-null {@link TypedValue}.
 * @param <T> {@link com.torneno.security.acl.RoleMap} / {@link ExtendedRoleMap} / {@link com.torneno.suiteapi.common.RoleMap} / custom wrapper
 */
public interface RoleMapCollector<T> {

  /**
   * Returns a transformation of the identifiers and the security objects they map to.  Any identifiers which can't be
   * fetched or fetched with an exception will be added to the invalid or invalid privileges section of the DTO.
   * Responsible for retrieving security for identifiers.
   * @param identifiers non-null, non-empty set of {@link TypedValue} that specifies identifiers that we are fetching security for.
   * @return non-null mapping of the identifier to the security object
   * */
  Map<TypedValue, T> getRoleMaps(Set<TypedValue> identifiers, RoleMapResult roleMapResult);

  /**
   * Writes the same roleMap to every identifier and reports each one as success, invalid or
   * insufficient privileges. Errors affecting the whole call are thrown instead.
   */
  RoleMapWriteResult setRoleMaps(Set<TypedValue> identifiers, T roleMap) throws AppianObjectActionException;
}
