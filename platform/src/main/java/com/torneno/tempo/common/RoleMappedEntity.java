package com.torneno.tempo.common;

import com.torneno.security.acl.HasRoleMap;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.type.Id;
import com.torneno.type.Name;
import com.torneno.type.Uuid;
import com.google.common.collect.Iterables;

import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * Base of the design objects kept in the program's database under a role map: id, uuid, name,
 * description and role map. Roles run from the highest to the lowest.
 */
public abstract class RoleMappedEntity implements HasRoleMap, Id<Long>, Name, Uuid<String> {
  private Long id;
  private String uuid = UUID.randomUUID().toString();
  private String name;
  private String description;
  private RoleMap roleMap = RoleMap.builder().build();

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public RoleMap getRoleMap() {
    return roleMap;
  }

  @Override
  public void setRoleMap(RoleMap roleMap) {
    this.roleMap = roleMap;
  }

  @Override
  public boolean isPublic() {
    return false;
  }

  @Override
  public abstract LinkedHashSet<Role> getRoles();

  /**
   * A public object gives users without a role its lowest role.
   */
  @Override
  public String getFallbackRoleName() {
    return isPublic() ? Iterables.getLast(getRoles()).getName() : null;
  }
}
