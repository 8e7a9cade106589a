/*
 * A strategy that ContentRoleMapModifier calls after setting actors, to adjust the default-access
 * and inherit security bits.
 */
package com.torneno.object.type.content;

import com.torneno.object.action.security.RoleMapDefinitionFacade;
import com.torneno.suiteapi.content.ContentRoleMap;

public interface SecurityFlagsModifier {
  void setDefaultAndInheritFlags(ContentRoleMap crm, RoleMapDefinitionFacade.DefaultRoleKey defaultRoleKey, boolean doesInherit);
}
