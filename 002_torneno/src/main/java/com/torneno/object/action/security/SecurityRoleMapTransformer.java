/*
 * Converts role maps both ways between the security RoleMap and the facade keyed by RoleKey,
 * driven by a fixed table from each RoleKey to its Role. Only roles present in that table are read
 * or written, and each conversion visits every entry once. The supported type ids are kept for
 * callers and play no part in conversion.
 */
package com.torneno.object.action.security;

import com.torneno.ix.data.RoleUtils;
import com.torneno.object.action.security.RoleMapDefinitionFacade.RoleKey;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SecurityRoleMapTransformer implements RoleMapTransformer<RoleMap> {

  private final Long[] supportedTypes;

  private final Map<RoleKey, Role> roleKeyToRole;

  public SecurityRoleMapTransformer(Map<RoleKey, Role> roleKeyToRoleName, final Long... supportedTypes) {

    this.supportedTypes = supportedTypes;

    this.roleKeyToRole = roleKeyToRoleName;
  }

  public Long[] supportedTypes() {

    // Returns a copy so callers cannot alter the stored array.
    return supportedTypes.clone();
  }

  @Override
  public RoleMapDefinitionFacade toRoleMapDefinition(RoleMap roleMap) {

    RoleMapDefinitionFacade roleMapDefinition = RoleMapDefinitionFacade.facade();

    for (Entry<RoleKey, Role> roleEntry : roleKeyToRole.entrySet()) {

      // Group ids are copied into a new list; user ids are cast to String one by one.
      roleMapDefinition.addGroupsToRole(roleEntry.getKey(), Lists.newArrayList(roleMap.getGroupIds(roleEntry.getValue())))
          .addUsersToRole(roleEntry.getKey(), convertUserIdsToStrings(roleMap.getUserIds(roleEntry.getValue())));
    }

    return roleMapDefinition;
  }

  @Override
  public RoleMap toRoleMap(RoleMapDefinitionFacade roleMapDefinition) {

    Set<com.torneno.suiteapi.common.Role> newRoleMapDefinition = new HashSet<>();

    for (Entry<RoleKey, Role> roleEntry : roleKeyToRole.entrySet()) {

      List<String> usernamesToAddToRole = roleMapDefinition.getUsersInRole(roleEntry.getKey());
      List<Long> groupIdsToAddToRole = roleMapDefinition.getGroupsInRole(roleEntry.getKey());

      // Each role is rebuilt from its name plus the facade's user names and group ids, then the
      // whole set is handed to RoleUtils.
      com.torneno.suiteapi.common.Role newRoleDefinition = new com.torneno.suiteapi.common.Role(roleEntry.getValue().getName(),
          usernamesToAddToRole.toArray(new String[usernamesToAddToRole.size()]),
          groupIdsToAddToRole.toArray(new Long[groupIdsToAddToRole.size()]));

      newRoleMapDefinition.add(newRoleDefinition);
    }

    RoleMap roleMap = RoleUtils.toRoleMap(newRoleMapDefinition);

    return roleMap;
  }

  private List<String> convertUserIdsToStrings(Set<Object> userIds) {

    List<String> idsAsStrings = new ArrayList<>(userIds.size());

    for (Object id : userIds) {
      // A user id that is not a String fails here with ClassCastException.
      idsAsStrings.add((String) id);
    }

    return idsAsStrings;
  }
}
