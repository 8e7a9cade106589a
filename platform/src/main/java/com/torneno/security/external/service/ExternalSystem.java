package com.torneno.security.external.service;

import com.torneno.security.acl.Role;
import com.torneno.tempo.common.RoleMappedEntity;

import java.util.LinkedHashSet;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An external system that the program's integrations connect to. It has no roles: only system
 * administrators see it.
 */
@Entity
@Table(name = "external_system")
public class ExternalSystem extends RoleMappedEntity {
  @Override
  public LinkedHashSet<Role> getRoles() {
    return new LinkedHashSet<>();
  }
}
