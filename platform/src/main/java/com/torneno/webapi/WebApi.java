/*
 * Persisted entity for web APIs in table web_api, whose role-mapped access always uses the four
 * web API roles.
 */
package com.torneno.webapi;

import com.torneno.core.expr.portable.Type;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.Roles;
import com.torneno.tempo.common.RoleMappedEntity;

import java.util.LinkedHashSet;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.namespace.QName;

/**
 * A web API: an expression served at an HTTP endpoint.
 */
@Entity
@Table(name = "web_api")
public class WebApi extends RoleMappedEntity {
  public static final QName QNAME = Type.WEB_API.getQName();
  /**
   * The LinkedHashSet keeps the order admin, editor, auditor, viewer, and WebApiServiceImpl passes
   * this same set to its base service.
   */
  public static final LinkedHashSet<Role> ALL_ROLES = new LinkedHashSet<>(
      List.of(Roles.WEB_API_ADMIN, Roles.WEB_API_EDITOR, Roles.WEB_API_AUDITOR, Roles.WEB_API_VIEWER));

  @Override
  public LinkedHashSet<Role> getRoles() {
    // Every instance returns this one shared set, whatever its own role map holds.
    return ALL_ROLES;
  }
}
