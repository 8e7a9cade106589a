package com.torneno.suiteapi.common;

/**
 * The security of a process model or process model folder, wrapping its role map.
 */
public class Security {
  private final RoleMap roleMap;

  public Security(RoleMap roleMap) {
    this.roleMap = roleMap;
  }

  public RoleMap getNative() {
    return roleMap;
  }
}
