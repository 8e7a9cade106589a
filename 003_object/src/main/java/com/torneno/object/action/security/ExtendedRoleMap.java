package com.torneno.object.action.security;

import com.torneno.suiteapi.common.RoleMap;

/**
 * A convenience class which wraps a RoleMap but which also has an isPublic flag.  When
 * the flag is true, all users get the default viewer role.
 */

public class ExtendedRoleMap extends RoleMap {
  private static final long serialVersionUID = 1L;
  /**
   * Set once at construction. The no-argument constructor makes a non-public map.
   */
  private final boolean isPublic;

  public ExtendedRoleMap(RoleMap roleMap, boolean isPublic) {
    // Copies the given role map's contents into this instance.
    super.init(roleMap);
    this.isPublic = isPublic;
  }

  public ExtendedRoleMap(boolean isPublic) {
    super();
    this.isPublic = isPublic;
  }

  public ExtendedRoleMap() {
    this(false);
  }

  public boolean isPublic() {
    return isPublic;
  }
}
