package com.torneno.security.acl;

import com.torneno.type.refs.GroupRefs;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefs;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

/**
 * An object's access control list: one entry of users and groups per role. Two maps are equal when
 * they give the same users and groups to each role.
 */
public final class RoleMap {
  private final Map<Role, RoleMapEntry> entries;

  private RoleMap(Map<Role, RoleMapEntry> entries) {
    this.entries = new LinkedHashMap<>(entries);
  }

  public static Builder builder() {
    return new Builder();
  }

  public Collection<RoleMapEntry> getEntries() {
    return Collections.unmodifiableCollection(entries.values());
  }

  public Map<Role, RoleMapEntry> getEntriesByRole() {
    return Collections.unmodifiableMap(entries);
  }

  /**
   * The ids of the users holding the role: usernames in engine form.
   */
  public Set<Object> getUserIds(Role role) {
    RoleMapEntry entry = entries.get(role);
    return entry == null ? ImmutableSet.of()
        : entry.getUsers().stream().map(u -> u.getId()).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  public Set<Long> getGroupIds(Role role) {
    RoleMapEntry entry = entries.get(role);
    return entry == null ? ImmutableSet.of() : entry.getGroupIds();
  }

  /**
   * A new map holding this map's entries with the other map's entries applied: an entry for a role
   * only one map has is kept, and the strategy joins two entries of one role.
   */
  public RoleMap applyRoleMap(RoleMap other, BinaryOperator<RoleMapEntry> strategy) {
    Map<Role, RoleMapEntry> applied = new LinkedHashMap<>(entries);
    other.entries.forEach((role, entry) -> applied.merge(role, entry, strategy));
    return builder().entries(applied.values()).build();
  }

  private Map<Role, RoleMapEntry> nonEmpty() {
    return Maps.filterValues(entries, e -> !e.isEmpty());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RoleMap && nonEmpty().equals(((RoleMap) o).nonEmpty());
  }

  @Override
  public int hashCode() {
    return nonEmpty().hashCode();
  }

  @Override
  public String toString() {
    return entries.values().toString();
  }

  /**
   * Builds a role map; entries added for a role already present are joined with it.
   */
  public static final class Builder {
    private final Map<Role, RoleMapEntry> entries = new LinkedHashMap<>();

    private Builder() {
    }

    public Builder from(RoleMap roleMap) {
      return roleMap == null ? this : entries(roleMap.getEntries());
    }

    public Builder entries(RoleMapEntry... entries) {
      return entries(Arrays.asList(entries));
    }

    public Builder entries(Iterable<RoleMapEntry> entries) {
      for (RoleMapEntry e : entries) {
        RoleMapEntry copy = new RoleMapEntry(e.getRole(), e.getUsers(), e.getGroups());
        this.entries.merge(copy.getRole(), copy, RoleMapEntry.ADDING_STRATEGY);
      }
      return this;
    }

    public Builder users(Role role, UserRef... users) {
      return entries(new RoleMapEntry(role, Arrays.asList(users), ImmutableSet.of()));
    }

    public Builder users(Role role, String... usernames) {
      return entries(new RoleMapEntry(role, Lists.transform(Arrays.asList(usernames), UserRefs.fromUsername),
          ImmutableSet.of()));
    }

    public Builder groups(Role role, Long... groupIds) {
      return entries(new RoleMapEntry(role, ImmutableSet.of(), Lists.transform(Arrays.asList(groupIds), GroupRefs.fromGroupId)));
    }

    public RoleMap build() {
      return new RoleMap(entries);
    }
  }
}
