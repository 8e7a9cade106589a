package com.torneno.security.user.service;

import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefs;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Converts role maps between the engine form (users by username) and the database form (users by
 * their row in the primary data source). Groups have the same ids in both.
 */
public class KdbRdbmsIdBinder {
  private final UserService userService;

  public KdbRdbmsIdBinder(UserService userService) {
    this.userService = userService;
  }

  public RoleMap bindRoleMapFromRdbmsToK(RoleMap roleMap) {
    return bind(roleMap, u -> UserRefs.fromUsername.apply(u.getUsername()));
  }

  public RoleMap bindRoleMapFromKToRdbms(RoleMap roleMap) {
    return bind(roleMap, u -> userService.getUserRef(u.getUsername()));
  }

  /**
   * The engine form of each group, by the group's database id.
   */
  public Map<Long, GroupRef> fromRdbmsGroupRefToK(Collection<GroupRef> groups) {
    Map<Long, GroupRef> byId = new LinkedHashMap<>();
    groups.forEach(g -> byId.put(g.getId(), g));
    return byId;
  }

  private static RoleMap bind(RoleMap roleMap, Function<UserRef, UserRef> user) {
    RoleMap.Builder builder = RoleMap.builder();
    for (RoleMapEntry e : roleMap.getEntries()) {
      builder.entries(new RoleMapEntry(e.getRole(), Collections2.transform(e.getUsers(), user::apply), e.getGroups()));
    }
    return builder.build();
  }
}
