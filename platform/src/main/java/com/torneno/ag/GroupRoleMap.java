package com.torneno.ag;

/**
 * The administrators of a group, set directly or inherited, with the status of reading them: 0
 * for an invalid id, 1 for insufficient privileges, 2 for a valid role map.
 */
public class GroupRoleMap {
  private int status;
  private Long[] groups = new Long[0];
  private String[] users = new String[0];
  private Long[] inheritedGroups = new Long[0];
  private String[] inheritedUsers = new String[0];

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public Long[] getGroups() {
    return groups;
  }

  public void setGroups(Long[] groups) {
    this.groups = groups;
  }

  public String[] getUsers() {
    return users;
  }

  public void setUsers(String[] users) {
    this.users = users;
  }

  public Long[] getInheritedGroups() {
    return inheritedGroups;
  }

  public void setInheritedGroups(Long[] inheritedGroups) {
    this.inheritedGroups = inheritedGroups;
  }

  public String[] getInheritedUsers() {
    return inheritedUsers;
  }

  public void setInheritedUsers(String[] inheritedUsers) {
    this.inheritedUsers = inheritedUsers;
  }
}
