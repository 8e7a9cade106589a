/*
 * Converts between ExtendedRoleMap and RoleMapDefinitionFacade by delegating the role contents to
 * a GenericRoleMapTransformer and carrying the public flag separately.
 */
package com.torneno.object.action.security;

import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.type.TypeService;

import java.util.Map;

public class ExtendedRoleMapTransformer implements RoleMapTransformer<ExtendedRoleMap> {
  private final GenericRoleMapTransformer transformer;

  public ExtendedRoleMapTransformer(GenericRoleMapTransformer transformer) {
    this.transformer = transformer;
  }

  public ExtendedRoleMapTransformer(TypeService ts, Map<RoleMapDefinitionFacade.RoleKey,String> roleKeyToRoleName) {
    this.transformer = new GenericRoleMapTransformer(ts,roleKeyToRoleName);
  }

  public RoleMapDefinitionFacade toRoleMapDefinition(ExtendedRoleMap rm) {
    RoleMapDefinitionFacade facade = transformer.toRoleMapDefinition(rm);
    // A public role map becomes a viewer default for all users on the facade.
    if (rm.isPublic()) {
      facade.setDefaultForAllUsers(RoleMapDefinitionFacade.DefaultRoleKey.VIEWER);
    }
    return facade;
  }

  public ExtendedRoleMap toRoleMap(RoleMapDefinitionFacade facade) {
    RoleMap rm = transformer.toRoleMap(facade);
    // The reverse mapping treats the map as public only when the default is exactly VIEWER; any
    // other default, or none, gives false.
    boolean isPublic = RoleMapDefinitionFacade.DefaultRoleKey.VIEWER == facade.getDefaultForAllUsers();
    return new ExtendedRoleMap(rm, isPublic);
  }
}
