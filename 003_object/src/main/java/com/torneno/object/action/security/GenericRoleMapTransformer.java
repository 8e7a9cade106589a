/*
 * Translates between a RoleMap, whose roles are looked up by name with separate "groups" and
 * "users" actor lists, and a RoleMapDefinitionFacade keyed by RoleKey. The roleKeyToRoleName map
 * drives both directions. Only roles listed there are copied, so any other role in the source is
 * dropped.
 */
package com.torneno.object.action.security;

import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.type.TypeService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GenericRoleMapTransformer implements RoleMapTransformer<RoleMap> {
  private final TypeService ts;
  private final Map<RoleMapDefinitionFacade.RoleKey, String> roleKeyToRoleName;

  public GenericRoleMapTransformer(TypeService ts, Map<RoleMapDefinitionFacade.RoleKey, String> roleKeyToRoleName) {
    this.ts = ts;
    this.roleKeyToRoleName = roleKeyToRoleName;
  }

  public RoleMapDefinitionFacade toRoleMapDefinition(RoleMap roleMap) {
    RoleMapDefinitionFacade facade = RoleMapDefinitionFacade.facade(ts);
    for (Map.Entry<RoleMapDefinitionFacade.RoleKey, String> entry : roleKeyToRoleName.entrySet()) {
      RoleMapDefinitionFacade.RoleKey roleKey = entry.getKey();
      String roleName = entry.getValue();
      // The actor arrays are cast to Long[] for groups and String[] for users to match the two
      // actor kinds.
      Long[] groupIds = (Long[]) roleMap.getActorsInRole(roleName, "groups");
      facade.addGroupsToRole(roleKey, Arrays.asList(groupIds));
      String[] usernames = (String[]) roleMap.getActorsInRole(roleName, "users");
      facade.addUsersToRole(roleKey, Arrays.asList(usernames));
    }
    return facade;
  }

  public RoleMap toRoleMap(RoleMapDefinitionFacade facade) {
    RoleMap roleMap = new RoleMap();
    for (Map.Entry<RoleMapDefinitionFacade.RoleKey, String> entry : roleKeyToRoleName.entrySet()) {
      RoleMapDefinitionFacade.RoleKey roleKey = entry.getKey();
      String role = entry.getValue();
      List<Long> groupIds = facade.getGroupsInRole(roleKey);
      // The lists are turned back into typed arrays so that each role receives group ids and
      // usernames under the same actor kinds that toRoleMapDefinition reads.
      roleMap.addActorsToRole(role, "groups", groupIds.toArray(new Long[groupIds.size()]));
      List<String> usernames = facade.getUsersInRole(roleKey);
      roleMap.addActorsToRole(role, "users", usernames.toArray(new String[usernames.size()]));
    }
    return roleMap;
  }
}
