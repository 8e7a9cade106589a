/*
 * Sets or clears only the inherit bits and ignores the default role key, so every other security
 * bit stays unchanged.
 */
package com.torneno.object.type.content;

import com.torneno.object.action.security.RoleMapDefinitionFacade;
import com.torneno.suiteapi.content.ContentRoleMap;

public class InheritFlagModifier implements SecurityFlagsModifier {

  @Override
  public void setDefaultAndInheritFlags(ContentRoleMap crm, RoleMapDefinitionFacade.DefaultRoleKey defaultRoleKey, boolean doesInherit) {
    int security = crm.getSecurity();

    // set or clear the inherit bits
    if (doesInherit) {
      security = security | 0xe;
    } else {
      // Example: 0x8f & ~0xe gives 0x81.
      security = security & ~0xe;
    }
    crm.setSecurity(security);
  }

}
