package com.torneno.sites;

import com.torneno.core.expr.portable.Type;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.Roles;
import com.torneno.tempo.common.RoleMappedEntity;
import com.google.common.base.Strings;

import java.util.LinkedHashSet;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.namespace.QName;

/**
 * A site as stored: its values, its role map and whether everyone may see it.
 */
@Entity
@Table(name = "site")
public class SiteTemplate extends RoleMappedEntity {
  public static final QName QNAME = Type.SITE.getQName();
  public static final LinkedHashSet<Role> ALL_ROLES = new LinkedHashSet<>(
      List.of(Roles.SITE_ADMIN, Roles.SITE_EDITOR, Roles.SITE_AUDITOR, Roles.SITE_VIEWER));
  /**
   * The visibility bit of a public site.
   */
  private static final int PUBLIC_VISIBILITY = 1;

  private boolean publicSite;

  protected SiteTemplate() {
  }

  /**
   * A site as the designer sent it; a blank uuid keeps a new one.
   */
  public SiteTemplate(com.torneno.type.cdt.SiteTemplate site) {
    setId(site.getId());
    if (!Strings.isNullOrEmpty(site.getUuid())) {
      setUuid(site.getUuid());
    }
    setName(site.getName());
    setDescription(site.getDescription());
  }

  @Override
  public boolean isPublic() {
    return publicSite;
  }

  public void setPublic(boolean publicSite) {
    this.publicSite = publicSite;
  }

  /**
   * @return the visibility flags, see {@link com.torneno.security.Visibility}
   */
  public Integer getVisibility() {
    return publicSite ? PUBLIC_VISIBILITY : 0;
  }

  @Override
  public LinkedHashSet<Role> getRoles() {
    return ALL_ROLES;
  }
}
