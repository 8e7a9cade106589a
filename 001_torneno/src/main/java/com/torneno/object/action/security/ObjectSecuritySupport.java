/*
 * Writes a new role map onto a collection of objects and reads the role maps of a set of objects,
 * for the type IDs it reports.
 */
package com.torneno.object.action.security;

import com.torneno.core.expr.portable.Value;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.type.HasTypeIds;

import java.util.Collection;
import java.util.Set;

public interface ObjectSecuritySupport extends HasTypeIds {
  RoleMapWriteResult setRoleMap(Collection<Value> objs, RoleMapDefinitionFacade newRoleMap) throws AppianObjectActionException;
  RoleMapResult getRoleMaps(Set<Value> objs);
}
