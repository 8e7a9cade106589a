/*
 * Holds the users and groups that share one role, as insertion-ordered sets. RoleMap.Builder
 * copies each entry it is given and joins entries of the same role with ADDING_STRATEGY. Two
 * entries are equal when they have the same role instance and the same user and group sets.
 */
package com.torneno.security.acl;

import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.UserRef;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

/**
 * The users and groups that hold one role of a role map.
 */
public class RoleMapEntry {
  /**
   * Joins two entries of one role into one holding the users and groups of both.
   */
  public static final BinaryOperator<RoleMapEntry> ADDING_STRATEGY = (a, b) -> new RoleMapEntry(a.role,
      Iterables.concat(a.users, b.users), Iterables.concat(a.groups, b.groups));

  private Role role;
  /**
   * The set drops a repeated user, by UserRef equality, and keeps the order of first addition.
   */
  private final Set<UserRef> users = new LinkedHashSet<>();
  private final Set<GroupRef> groups = new LinkedHashSet<>();

  public RoleMapEntry(Role role, Collection<UserRef> users, Collection<GroupRef> groups) {
    // The cast selects the private Iterable constructor; without it this call would resolve back
    // to this same constructor.
    this(role, (Iterable<UserRef>) users, groups);
  }

  private RoleMapEntry(Role role, Iterable<UserRef> users, Iterable<GroupRef> groups) {
    this.role = role;
    // Copies the elements, so later changes to the caller's collection do not reach the entry.
    Iterables.addAll(this.users, users);
    Iterables.addAll(this.groups, groups);
  }

  public Role getRole() {
    return role;
  }

  public void setRole(Role role) {
    this.role = role;
  }

  /**
   * The live set; changing it also changes equals and hashCode.
   */
  public Set<UserRef> getUsers() {
    return users;
  }

  public Set<GroupRef> getGroups() {
    return groups;
  }

  public Set<Long> getGroupIds() {
    return groups.stream().map(GroupRef::getId).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * True when the user is named in this entry or belongs to one of its groups.
   */
  public boolean hasPermissionInRole(String username, Set<Long> memberGroupIds) {
    // For example, groups {7} and memberGroupIds {3, 7} give true. Objects.equals lets a null
    // username match a user whose username is null.
    return users.stream().anyMatch(u -> Objects.equals(u.getUsername(), username))
        || groups.stream().anyMatch(g -> memberGroupIds.contains(g.getId()));
  }

  /**
   * RoleMap uses this to leave empty entries out of its equality and hash.
   */
  boolean isEmpty() {
    return users.isEmpty() && groups.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleMapEntry)) {
      return false;
    }
    RoleMapEntry e = (RoleMapEntry) o;
    // Identity comparison works because each role is a single constant in Roles.
    return role == e.role && users.equals(e.users) && groups.equals(e.groups);
  }

  @Override
  public int hashCode() {
    return Objects.hash(role, users, groups);
  }

  @Override
  public String toString() {
    return role + "=" + users + groups;
  }
}
