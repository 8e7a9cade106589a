/*
 * Copies per-role user and group lists from a role map definition onto a content role map. It uses
 * a fixed mapping from definition role keys to the role names the content role map uses.
 */
package com.torneno.object.type.content;

import com.torneno.object.action.security.RoleMapDefinitionFacade;
import com.torneno.suiteapi.content.ContentRoleMap;

import java.util.List;
import java.util.Map;

public class ContentRoleMapActorsModifier {
  private final Map<RoleMapDefinitionFacade.RoleKey, String> roleKeysToRoleNames;

  public ContentRoleMapActorsModifier(Map<RoleMapDefinitionFacade.RoleKey, String> roleKeysToRoleNames) {
    this.roleKeysToRoleNames = roleKeysToRoleNames;
  }

  /**
   * For each mapped key, passes the facade's users and groups for that role to setActorsInRole
   * under the actor kinds "users" and "groups". Roles absent from the mapping are not touched
   * here.
   */
  public void setActorsInRoleMap(ContentRoleMap crm, RoleMapDefinitionFacade facade) {
    for (Map.Entry<RoleMapDefinitionFacade.RoleKey, String> entry : roleKeysToRoleNames.entrySet()) {
      RoleMapDefinitionFacade.RoleKey roleKey = entry.getKey();
      String role = entry.getValue();

      List<String> newUsersInRole = facade.getUsersInRole(roleKey);
      List<Long> newGroupsInRole = facade.getGroupsInRole(roleKey);
      crm.setActorsInRole(role, "users", newUsersInRole.toArray(new String[newUsersInRole.size()]));
      crm.setActorsInRole(role, "groups", newGroupsInRole.toArray(new Long[newGroupsInRole.size()]));
    }
  }

}
