/*
 * Callback that applies a RoleMap to a target of type T and may throw ObjectNotFoundException or
 * InsufficientPrivilegesException.
 */
package com.torneno.object.action.security;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.acl.RoleMap;

@FunctionalInterface
public interface SetRoleMapFn<T> {
    void setRoleMap(T target, RoleMap roleMap) throws ObjectNotFoundException, InsufficientPrivilegesException;
}
