/*
 * Wraps exactly one UserRef or GroupRef, fixed at construction, and splits lists of wrappers into
 * group ids or usernames.
 */
package com.torneno.type.refs;

import com.google.common.base.Predicate;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Either a user or a group reference.
 */
public final class UserOrGroup {
  /**
   * True only when the wrapped value is a GroupRef; a wrapper around null gives false.
   */
  public static final Predicate<UserOrGroup> isGroup = u -> u.value instanceof GroupRef;

  private final Object value;

  public UserOrGroup(UserRef user) {
    this.value = user;
  }

  public UserOrGroup(GroupRef group) {
    this.value = group;
  }

  /**
   * A UserRef or a GroupRef.
   */
  public Object getValue() {
    return value;
  }

  public static List<Long> getGroupIds(List<UserOrGroup> usersOrGroups) {
    // Keeps input order and skips user entries; a group ref with no id adds a null.
    return usersOrGroups.stream().filter(isGroup).map(u -> ((GroupRef) u.value).getId()).collect(Collectors.toList());
  }

  public static List<String> getUsernames(List<UserOrGroup> usersOrGroups) {
    // Keeps input order and skips group entries; the usernames come from the wrapped UserRefs.
    return usersOrGroups.stream().filter(u -> u.value instanceof UserRef).map(u -> ((UserRef) u.value).getUsername())
        .collect(Collectors.toList());
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
