/*
 * Maps a news feed to the table tempo_feed as a JPA entity. It adds a show-in-catalog flag to the
 * id, uuid, name, description, role map and audit fields it inherits. Its qualified name comes
 * from the TEMPO_FEED type.
 */
package com.torneno.tempo.rdbms;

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
 * A Tempo news feed that entries are posted to.
 */
@Entity
@Table(name = "tempo_feed")
public class Feed extends RoleMappedEntity {
  public static final QName QNAME = Type.TEMPO_FEED.getQName();
  /**
   * The order runs from admin through editor to entry viewer, and the inherited fallback takes the
   * last role; Feed does not override isPublic, so that fallback is null.
   */
  public static final LinkedHashSet<Role> ALL_ROLES = new LinkedHashSet<>(
      List.of(Roles.TEMPO_FEED_ADMIN, Roles.TEMPO_FEED_EDITOR, Roles.TEMPO_FEED_ENTRY_VIEWER));

  private boolean showInCatalog;

  public boolean isShowInCatalog() {
    return showInCatalog;
  }

  public void setShowInCatalog(boolean showInCatalog) {
    this.showInCatalog = showInCatalog;
  }

  @Override
  public LinkedHashSet<Role> getRoles() {
    return ALL_ROLES;
  }
}
