/*
 * Converts a set of Role values into a RoleMap and back, checking that the user names and group
 * ids of each role survive the round trip.
 */
package com.torneno.ix.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.Roles;
import com.torneno.suiteapi.common.Role;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.jupiter.api.Test;

class RoleUtilsTest {

  @Test
  void roleSetAndRoleMapRoundTrip() {
    // The role names come from the Roles constants, which is how RoleUtils matches them to map
    // entries.
    Role admins = new Role(Roles.RECORD_TYPE_ADMIN.getName(), ImmutableSet.of("alice", "bob"), ImmutableSet.of(7L), null, null);
    Role viewers = new Role(Roles.RECORD_TYPE_VIEWER.getName(), ImmutableSet.of("carol"), ImmutableSet.of(), null, null);

    RoleMap roleMap = RoleUtils.toRoleMap(ImmutableSet.of(admins, viewers));
    // In the RoleMap, group ids are kept on the entry for the role.
    assertEquals(ImmutableSet.of(7L), roleMap.getEntriesByRole().get(Roles.RECORD_TYPE_ADMIN).getGroupIds());

    Set<Role> back = RoleUtils.toRoleSet(roleMap);
    assertEquals(2, back.size());
    Role admin = back.stream().filter(r -> r.getName().equals(Roles.RECORD_TYPE_ADMIN.getName())).findFirst().get();
    assertEquals(ImmutableSet.of("alice", "bob"), admin.getUsernames());
    assertEquals(ImmutableSet.of(7L), admin.getGroupIds());
    // A null role map converts to an empty set, not null.
    assertTrue(RoleUtils.toRoleSet(null).isEmpty());
  }
}
