package com.torneno.suiteapi.common;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One role of a role set: its name, the usernames and group ids given it directly, and those it
 * inherits from a parent object.
 */
public class Role implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  final Set<String> usernames;
  final Set<Long> groupIds;
  final Set<String> inheritedUsernames;
  final Set<Long> inheritedGroupIds;

  /**
   * Null sets are taken as empty.
   */
  public Role(String name, Set<String> usernames, Set<Long> groupIds, Set<String> inheritedUsernames,
      Set<Long> inheritedGroupIds) {
    this.name = name;
    this.usernames = copy(usernames);
    this.groupIds = copy(groupIds);
    this.inheritedUsernames = copy(inheritedUsernames);
    this.inheritedGroupIds = copy(inheritedGroupIds);
  }

  public Role(String name, String[] usernames, Long[] groupIds) {
    this(name, Sets.newHashSet(usernames), Sets.newHashSet(groupIds), null, null);
  }

  private static <T> Set<T> copy(Set<T> set) {
    return set == null ? new LinkedHashSet<>() : new LinkedHashSet<>(set);
  }

  public String getName() {
    return name;
  }

  public Set<String> getUsernames() {
    return usernames;
  }

  public Set<Long> getGroupIds() {
    return groupIds;
  }

  @Override
  public String toString() {
    return name + "=" + usernames + groupIds;
  }
}
