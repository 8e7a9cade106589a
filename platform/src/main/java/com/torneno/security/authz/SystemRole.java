/*
 * Maps each system role to the system group whose membership grants it, naming the group both by
 * numeric id and by uuid, so callers can look the group up by either.
 */
package com.torneno.security.authz;

/**
 * Roles given by membership of a system group.
 */
public enum SystemRole {
  QUICK_APP_CREATOR(3L, "SYSTEM_GROUP_ROLE_QUICK_APP_CREATORS");

  private final Long groupId;
  private final String groupUuid;

  SystemRole(Long groupId, String groupUuid) {
    this.groupId = groupId;
    this.groupUuid = groupUuid;
  }

  public Long getGroupId() {
    return groupId;
  }

  public String getGroupUuid() {
    return groupUuid;
  }
}
