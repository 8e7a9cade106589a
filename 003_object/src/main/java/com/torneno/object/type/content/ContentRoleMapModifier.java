/*
 * Applies a role map definition to a content role map in a fixed order: actors first, then the
 * default and inherit flags through the pluggable flags modifier, then the
 * creator-as-administrator bit.
 */
package com.torneno.object.type.content;

import com.torneno.object.action.security.RoleMapDefinitionFacade;
import com.torneno.suiteapi.content.ContentRoleMap;

import java.util.List;

public class ContentRoleMapModifier {
  private final ContentRoleMapActorsModifier roleMapActorsModifier;
  private final SecurityFlagsModifier securityFlagsModifier;

  public ContentRoleMapModifier(ContentRoleMapActorsModifier roleMapActorsModifier, SecurityFlagsModifier securityFlagsModifier) {
    this.roleMapActorsModifier = roleMapActorsModifier;
    this.securityFlagsModifier = securityFlagsModifier;
  }

  public final void modifyContentRoleMap(ContentRoleMap crm, RoleMapDefinitionFacade facade, boolean doesInherit, List<String> administrators,
      String creator) {
    // A null security value becomes 0 first, because the flag modifiers and the creator-bit step
    // unbox it.
    if (crm.getSecurity() == null) {
      crm.setSecurity(0);
    }
    roleMapActorsModifier.setActorsInRoleMap(crm, facade);
    securityFlagsModifier.setDefaultAndInheritFlags(crm, facade.getDefaultForAllUsers(), doesInherit);
    removeCreatorAsAdminFlagIfNeeded(crm, administrators, creator);
  }

  private void removeCreatorAsAdminFlagIfNeeded(ContentRoleMap crm, List<String> administrators, String creator) {
    // The bit is only ever cleared here, when the creator is missing from the administrators; if
    // the creator is listed, the bit keeps whatever value it already had.
    if (!administrators.contains(creator)) {
      // clear the creator-as-administrator bit
      crm.setSecurity(crm.getSecurity().intValue() & ~0x80);
    }
  }

}
