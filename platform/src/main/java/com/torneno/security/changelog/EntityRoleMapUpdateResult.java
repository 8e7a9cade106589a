package com.torneno.security.changelog;

import com.torneno.security.acl.RoleMap;

/**
 * The role map change of an entity-backed object.
 */
public class EntityRoleMapUpdateResult extends RoleMapUpdateResult<RoleMap> {
  public EntityRoleMapUpdateResult(RoleMap before, RoleMap after) {
    super(before, after);
  }
}
