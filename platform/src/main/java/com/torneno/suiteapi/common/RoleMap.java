package com.torneno.suiteapi.common;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A role set by role name. Actors of a role are read and written by actor type: "users" and
 * "groups" for those given the role directly, "aggregateUsers" and "aggregateGroups" for those
 * plus the inherited ones. Users are usernames (String[]), groups are ids (Long[]).
 */
public class RoleMap implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Map<String, Role> roles = new LinkedHashMap<>();

  public RoleMap() {
  }

  /**
   * Replaces this map's roles with copies of the other's.
   */
  protected void init(RoleMap other) {
    roles.clear();
    setRoles(other.roles.values());
  }

  public Role[] getRoles() {
    return roles.values().toArray(new Role[0]);
  }

  public void setRoles(Role[] roles) {
    setRoles(Arrays.asList(roles));
  }

  public void setRoles(Collection<Role> roles) {
    this.roles.clear();
    for (Role r : roles) {
      this.roles.put(r.getName(), new Role(r.getName(), r.usernames, r.groupIds, r.inheritedUsernames, r.inheritedGroupIds));
    }
  }

  /**
   * An empty array when the role is absent.
   */
  public Object[] getActorsInRole(String roleName, String actorType) {
    Role role = roles.getOrDefault(roleName, new Role(roleName, null, null, null, null));
    switch (actorType) {
      case "users":
        return role.usernames.toArray(new String[0]);
      case "groups":
        return role.groupIds.toArray(new Long[0]);
      case "aggregateUsers":
        return Sets.union(role.usernames, role.inheritedUsernames).toArray(new String[0]);
      case "aggregateGroups":
        return Sets.union(role.groupIds, role.inheritedGroupIds).toArray(new Long[0]);
      default:
        throw new IllegalArgumentException("Unknown actor type: " + actorType);
    }
  }

  public void addActorsToRole(String roleName, String actorType, Object[] actors) {
    Collections.addAll(direct(roleName, actorType), actors);
  }

  public void removeActorsFromRole(String roleName, String actorType, Object[] actors) {
    direct(roleName, actorType).removeAll(Arrays.asList(actors));
  }

  @SuppressWarnings("unchecked")
  private Set<Object> direct(String roleName, String actorType) {
    Role role = roles.computeIfAbsent(roleName, n -> new Role(n, null, null, null, null));
    switch (actorType) {
      case "users":
        return (Set<Object>) (Set<?>) role.usernames;
      case "groups":
        return (Set<Object>) (Set<?>) role.groupIds;
      default:
        throw new IllegalArgumentException("Not a direct actor type: " + actorType);
    }
  }

  @Override
  public String toString() {
    return roles.values().toString();
  }
}
