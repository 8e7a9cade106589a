package com.torneno.object.action.security;

import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.type.HasTypeIds;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Collection;
import java.util.Set;

/**
 * Provides object security/role map capabilities.
 */
public interface ObjectSecuritySupport extends HasTypeIds {

  /**
   * Permissions will be given to the {@link TypedValue} identifiers according to the
   * passed {@link RoleMapDefinitionFacade}.
   * @param identifiers objects which will receive the permissions specified in the {@link RoleMapDefinitionFacade}.
   * @param definition defines the role map and attributes to set on the identifiers.
   * @return result of operation
   */
  RoleMapWriteResult setRoleMap(Collection<TypedValue> identifiers, RoleMapDefinitionFacade definition) throws AppianObjectActionException;

  /**
   * @param identifiers objects whose permissions will be extracted
   * @return result which contains a mapping of identifiers to role maps
   *         that could be fetched and identifiers with invalid configuration or insufficient privileges
   */
  RoleMapResult getRoleMaps(Set<TypedValue> identifiers);
}
