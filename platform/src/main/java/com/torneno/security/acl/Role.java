package com.torneno.security.acl;

import java.util.Collection;

/**
 * A role of an object's access control list. Roles of one object type rank by level: administrator
 * over editor over auditor over viewer. The roles themselves are the constants of {@link Roles}.
 */
public final class Role {
  static final int VIEWER = 1;
  static final int AUDITOR = 2;
  static final int EDITOR = 3;
  static final int ADMIN = 4;

  private final String name;
  private final int level;

  Role(String name, int level) {
    this.name = name;
    this.level = level;
  }

  public String getName() {
    return name;
  }

  /**
   * @throws IllegalArgumentException if no role has that name
   */
  public static Role getRoleByName(String name) {
    Role role = Roles.BY_NAME.get(name);
    if (role == null) {
      throw new IllegalArgumentException("Unknown role: " + name);
    }
    return role;
  }

  /**
   * True when the role named roleName is one of roles and ranks at least as high as required. A
   * null role name or a null required role gives false.
   */
  public static boolean hasSufficientPrivileges(String roleName, Role required, Collection<Role> roles) {
    if (roleName == null || required == null) {
      return false;
    }
    for (Role role : roles) {
      if (role.name.equals(roleName)) {
        return role.level >= required.level;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return name;
  }
}
