/*
 * Converts between an ACL RoleMap and a RoleMapDefinitionFacade, using the map from facade role
 * keys to ACL roles given to the constructor. Only roles in that map are copied, in either
 * direction. Each role's users and groups are read from the source and written into the target
 * under the matching key.
 */
package com.torneno.object.action.security;

import com.torneno.ix.data.RoleUtils;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.suiteapi.type.TypeService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SecurityRoleMapTransformer implements RoleMapTransformer<RoleMap> {
  private final TypeService ts;

  private final Map<RoleMapDefinitionFacade.RoleKey, Role> roleKeyToRole;

  public SecurityRoleMapTransformer(TypeService ts, Map<RoleMapDefinitionFacade.RoleKey, Role> roleKeyToRoleName) {
    this.ts = ts;
    this.roleKeyToRole = roleKeyToRoleName;
  }

  @Override
  public RoleMapDefinitionFacade toRoleMapDefinition(RoleMap roleMap) {
    RoleMapDefinitionFacade facade = RoleMapDefinitionFacade.facade(ts);
    // For each mapped role, the group ids are copied into a new list and the user ids are cast to
    // strings, both under the facade's RoleKey.
    for (Map.Entry<RoleMapDefinitionFacade.RoleKey, Role> roleEntry : roleKeyToRole.entrySet()) {
      facade
          .addGroupsToRole(roleEntry.getKey(), Lists.newArrayList(roleMap.getGroupIds(roleEntry.getValue())))
          .addUsersToRole(roleEntry.getKey(), convertUserIdsToStrings(roleMap.getUserIds(roleEntry.getValue())));
    }
    return facade;
  }

  @Override
  public RoleMap toRoleMap(RoleMapDefinitionFacade facade) {
    Set<com.torneno.suiteapi.common.Role> roles = new HashSet<>();
    for (Map.Entry<RoleMapDefinitionFacade.RoleKey, Role> roleEntry : roleKeyToRole.entrySet()) {
      List<String> usernamesToAddToRole = facade.getUsersInRole(roleEntry.getKey());
      List<Long> groupIdsToAddToRole = facade.getGroupsInRole(roleEntry.getKey());
      // Each role becomes a suiteapi Role with the ACL role's name and the facade's usernames and
      // group ids as arrays. RoleUtils then builds the RoleMap from the whole set.
      com.torneno.suiteapi.common.Role newRoleDefinition = new com.torneno.suiteapi.common.Role(
          roleEntry.getValue().getName(),
          usernamesToAddToRole.toArray(new String[usernamesToAddToRole.size()]),
          groupIdsToAddToRole.toArray(new Long[groupIdsToAddToRole.size()])
          );
      roles.add(newRoleDefinition);
    }

    RoleMap roleMap = RoleUtils.toRoleMap(roles);

    return roleMap;
  }

  private List<String> convertUserIdsToStrings(Set<Object> userIds) {
    List<String> idsAsStrings = new ArrayList<>(userIds.size());
    for (Object id : userIds) {
      // The cast requires every user id in the role map to already be a String. Any other type
      // throws ClassCastException.
      idsAsStrings.add((String) id);
    }
    return idsAsStrings;
  }
}
