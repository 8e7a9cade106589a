package com.torneno.security.acl;

/**
 * The roles of a UI container (a report).
 */
public enum UiContainerRole {
  ADMINISTRATOR(Roles.REPORT_ADMIN), EDITOR(Roles.REPORT_EDITOR), AUDITOR(Roles.REPORT_AUDITOR), VIEWER(Roles.REPORT_VIEWER);

  private final Role role;

  UiContainerRole(Role role) {
    this.role = role;
  }

  /**
   * @throws IllegalArgumentException if no report role has that name
   */
  public static UiContainerRole fromRoleName(String roleName) {
    for (UiContainerRole r : values()) {
      if (r.role.getName().equals(roleName)) {
        return r;
      }
    }
    throw new IllegalArgumentException("Not a report role: " + roleName);
  }
}
