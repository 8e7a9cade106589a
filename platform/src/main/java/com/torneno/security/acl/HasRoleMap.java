package com.torneno.security.acl;

import java.util.Set;

/**
 * An object secured by a role map.
 */
public interface HasRoleMap {
  /**
   * The role map, or null when the object has none.
   */
  RoleMap getRoleMap();

  /**
   * The role map; with createIfMissing, an empty map stands for a missing one.
   */
  default RoleMap getRoleMap(boolean createIfMissing) {
    RoleMap roleMap = getRoleMap();
    return roleMap == null && createIfMissing ? RoleMap.builder().build() : roleMap;
  }

  void setRoleMap(RoleMap roleMap);

  /**
   * A public object is visible to every user.
   */
  boolean isPublic();

  /**
   * All roles of this object's type.
   */
  Set<Role> getRoles();

  /**
   * The role name to report for a user who holds no role on this object.
   */
  String getFallbackRoleName();
}
