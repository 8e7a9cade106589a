/*
 * When inheriting, sets the inherit bits; otherwise replaces the inherit and default-access bits
 * with the mask for the definition's default role key.
 */
package com.torneno.object.type.content;

import com.torneno.object.action.security.ContentRoleMapTransformer;
import com.torneno.object.action.security.RoleMapDefinitionFacade;
import com.torneno.suiteapi.content.ContentRoleMap;

public class InheritAndDefaultFlagsModifier implements SecurityFlagsModifier {

  @Override
  public void setDefaultAndInheritFlags(ContentRoleMap crm, RoleMapDefinitionFacade.DefaultRoleKey defaultRoleKey, boolean doesInherit) {
    Integer security = crm.getSecurity();

    if (doesInherit) {
      // set the inherit bits
      security = security.intValue() | 0xe;
    } else {
      // clear the inherit and default bits, then apply the default for all users
      security = security.intValue() & ~0x7e;
      // Example: 0xff & ~0x7e leaves 0x81, and the key's mask is then ORed in.
      security = security.intValue() | getDefaultForAllUsers(defaultRoleKey).intValue();
    }
    crm.setSecurity(security);
  }

  /**
   * A null key yields EMPTY_BIT_MASK instead of a table lookup.
   */
  private static Integer getDefaultForAllUsers(RoleMapDefinitionFacade.DefaultRoleKey defaultRoleKey) {
    return defaultRoleKey != null ? ContentRoleMapTransformer.DEFAULT_ROLE_KEY_TO_SECURITY.get(defaultRoleKey)
        : ContentRoleMapTransformer.EMPTY_BIT_MASK;
  }
}
