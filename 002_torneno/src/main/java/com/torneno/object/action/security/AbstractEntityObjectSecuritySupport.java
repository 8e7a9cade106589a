/*
 * Reads and writes role maps for entities identified by Long ids, converting between the entity
 * service's RoleMap and the facade form through the shared transformer. Both operations walk the
 * identifiers one at a time and record missing objects and privilege errors per identifier instead
 * of throwing. A failing id therefore does not stop the rest, and each handled id lands in the
 * success, insufficient-privileges or invalid part of the result.
 */
package com.torneno.object.action.security;

import com.torneno.common.service.EntityService;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.acl.RoleMap;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

public abstract class AbstractEntityObjectSecuritySupport implements ObjectSecuritySupport {

  private final SecurityRoleMapTransformer roleMapTransformer;

  private final EntityService<?, Long> entityService;

  public AbstractEntityObjectSecuritySupport(SecurityRoleMapTransformer roleMapTransformer, EntityService<?, Long> entityService) {

    this.roleMapTransformer = roleMapTransformer;
    this.entityService = entityService;
  }

  @Override
  public RoleMapWriteResult setRoleMap(Collection<TypedValue> identifiers, RoleMapDefinitionFacade securityRoles) {

    Objects.requireNonNull(identifiers);

    RoleMapWriteResult roleMapWriteResult = RoleMapWriteResult.getResultWithExpectedSize(identifiers.size());

    // The facade is converted once before the loop, and the same RoleMap is applied to every
    // identifier.
    RoleMap roleMap = roleMapTransformer.toRoleMap(securityRoles);
    for (TypedValue identifier : identifiers) {

      Long id = (Long) identifier.getValue();

      try {
        setRoleMapFn().setRoleMap(id, roleMap);
        roleMapWriteResult.addSuccessId(identifier);
      } catch (InsufficientPrivilegesException e) {
        roleMapWriteResult.addInsufficientPrivilegesId(identifier);
      } catch (ObjectNotFoundException e) {
        roleMapWriteResult.addInvalidId(identifier);
      }
    }

    return roleMapWriteResult;
  }

  @Override
  public RoleMapResult getRoleMaps(Set<TypedValue> identifiers) {

    // Reads go straight to the entity service, while writes go through setRoleMapFn, which
    // subclasses can override.
    RoleMapResult roleMapResult = RoleMapResult.getResultWithExpectedSize(identifiers.size());

    for (TypedValue identifier : identifiers) {

      Long id = (Long) identifier.getValue();

      try {
        RoleMap roleMap = entityService.getRoleMap(id);
        RoleMapDefinitionFacade securityRoleMapDefinition = roleMapTransformer.toRoleMapDefinition(roleMap);
        roleMapResult.addRoleMapDefinitionFacade(identifier, securityRoleMapDefinition);
      } catch (InsufficientPrivilegesException e) {
        roleMapResult.addInsufficientPrivilegesId(identifier);
      } catch (ObjectNotFoundException e) {
        roleMapResult.addInvalidId(identifier);
      }
    }

    return roleMapResult;
  }

  /**
   * Defaults to the entity service's setRoleMap; a subclass may return another function to change
   * how writes happen, and reads are unaffected.
   */
  protected SetRoleMapFn<Long> setRoleMapFn() {

    return entityService::setRoleMap;
  }
}
