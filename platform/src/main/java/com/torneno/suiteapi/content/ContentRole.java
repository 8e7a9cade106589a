package com.torneno.suiteapi.content;

/**
 * One role of a content role map with the users and groups in it.
 */
public class ContentRole {
  private final String name;
  private final String[] users;
  private final Long[] groups;

  public ContentRole(String name, String[] users, Long[] groups) {
    this.name = name;
    this.users = users;
    this.groups = groups;
  }

  public String getName() {
    return name;
  }

  public String[] getUsers() {
    return users;
  }

  public Long[] getGroups() {
    return groups;
  }
}
