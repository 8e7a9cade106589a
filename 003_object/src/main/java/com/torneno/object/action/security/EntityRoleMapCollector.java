/*
 * Reads and writes entity role maps through EntityService, converting between the security layer's
 * RoleMap and the suite API RoleMap with RoleUtils. Missing-privilege and not-found failures are
 * recorded per identifier in the passed result or the returned write result instead of being
 * thrown, so one bad identifier does not stop the rest.
 */
package com.torneno.object.action.security;

import com.torneno.common.service.EntityService;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.ix.data.RoleUtils;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class EntityRoleMapCollector 
  implements RoleMapCollector<RoleMap> {
  
  private final EntityService entityService;
  
  public EntityRoleMapCollector(EntityService entityService) {
    this.entityService = entityService;
  }
    
  @Override
  public Map<TypedValue, RoleMap> getRoleMaps(Set<TypedValue> identifiers, RoleMapResult result) {
    // A null identifier set fails at once; an empty set returns an empty map.
    Objects.requireNonNull(identifiers);
    
    // A linked map keeps the role maps in the iteration order of the identifier set.
    Map<TypedValue, RoleMap> roleMaps = Maps.newLinkedHashMap();
    for (TypedValue identifier : identifiers) {
      // Each identifier's value must be a Long entity id, or the cast throws ClassCastException.
      Long id = (Long) identifier.getValue();
      com.torneno.security.acl.RoleMap roleMap = null;
      try {
        roleMap = entityService.getRoleMap(id);
      } catch (InsufficientPrivilegesException e) {
        result.addInsufficientPrivilegesId(identifier);
      } catch (ObjectNotFoundException e) {
        result.addInvalidId(identifier);
      }
      
      // roleMap stays null after either caught exception, so a failed identifier gets no map
      // entry, only its entry in the result.
      if (roleMap != null) {
        RoleMap rm = new RoleMap();
        final Set<Role> roles = RoleUtils.toRoleSet(roleMap);
        rm.setRoles(roles);
        roleMaps.put(identifier, rm);  
      }
    }
    
    return roleMaps;
  }
  
  @Override
  public RoleMapWriteResult setRoleMaps(Set<TypedValue> identifiers, RoleMap roleMap) {
    Objects.requireNonNull(identifiers);
    RoleMapWriteResult writeResult = new RoleMapWriteResult();
    
    // The role set is converted once and the same converted map is written to every identifier.
    com.torneno.security.acl.RoleMap rm = RoleUtils.toRoleMap(Sets.newHashSet(roleMap.getRoles()));
    for (TypedValue identifier : identifiers) {
      Long id = (Long) identifier.getValue();
      
      try {
        entityService.setRoleMap(id, rm);
        // Success is recorded only after setRoleMap returns without throwing.
        writeResult.addSuccessId(identifier);
      } catch (InsufficientPrivilegesException e) {
        writeResult.addInsufficientPrivilegesId(identifier);
      } catch (ObjectNotFoundException e) {
        writeResult.addInvalidId(identifier);
      }
    }
    
    return writeResult;
  }
  
}
