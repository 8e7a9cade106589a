/*
 * Declares a factory that returns a security handler for an id and a select context. The handler
 * takes user and group role assignments and a default role, then complete() returns a Value and
 * may throw AppianObjectActionException.
 */
package com.torneno.object.action.security;

import com.torneno.core.expr.portable.Value;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;

public interface SecurityHandlerFactory {
  SecurityHandler get(Long id, SelectContext selectContext);

  interface SecurityHandler {
    void addUserToRole(String roleName, String username);

    void addGroupToRole(Long groupId, String roleName);

    void setDefaultRoleForAllUsers(String roleName);

    Value<?> complete() throws AppianObjectActionException;
  }
}
