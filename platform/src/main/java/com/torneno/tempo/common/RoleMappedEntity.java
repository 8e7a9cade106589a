package com.torneno.tempo.common;

import com.torneno.common.service.hb.RoleMapConverter;
import com.torneno.security.acl.HasRoleMap;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.type.Id;
import com.torneno.type.Name;
import com.torneno.type.Uuid;
import com.google.common.collect.Iterables;

import java.util.LinkedHashSet;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.MappedSuperclass;

/**
 * Base of the design objects kept in the program's database under a role map: id, uuid, name,
 * description, role map, and who created and last changed it when (user ids, ms since epoch).
 * Roles run from the highest to the lowest.
 */
@MappedSuperclass
public abstract class RoleMappedEntity implements HasRoleMap, Id<Long>, Name, Uuid<String> {
  @javax.persistence.Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(nullable = false, unique = true)
  private String uuid = UUID.randomUUID().toString();
  private String name;
  @Column(length = 4000)
  private String description;
  @Convert(converter = RoleMapConverter.class)
  @Column(length = 20000)
  private RoleMap roleMap = RoleMap.builder().build();
  private Long creator;
  private Long createdAt;
  private Long modifier;
  private Long modifiedAt;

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

  /**
   * Records a save by the user: a new object (no stored one) gets the user as its creator, a
   * changed one keeps the stored object's creator.
   */
  public void markSaved(Long userId, RoleMappedEntity stored) {
    long now = System.currentTimeMillis();
    creator = stored == null ? userId : stored.creator;
    createdAt = stored == null ? Long.valueOf(now) : stored.createdAt;
    modifier = userId;
    modifiedAt = now;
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
