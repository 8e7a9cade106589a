/*
 * A flags strategy that leaves the security value exactly as it is, ignoring both the default key
 * and the inherit choice.
 */
package com.torneno.object.type.content;

import com.torneno.object.action.security.RoleMapDefinitionFacade;
import com.torneno.suiteapi.content.ContentRoleMap;

public class NoActionFlagsModifier implements SecurityFlagsModifier {
  @Override
  public void setDefaultAndInheritFlags(ContentRoleMap crm, RoleMapDefinitionFacade.DefaultRoleKey defaultRoleKey, boolean doesInherit) {
    // no action needed
  }
}
