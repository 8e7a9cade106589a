/*
 * Decides, for one kind of design object, whether a role name reaches the admin, editor, auditor
 * or viewer level. Five shared instances are prebuilt, one per object kind. Each check hands the
 * role name, the level's role and the kind's full role set to Role.hasSufficientPrivileges, so the
 * ranking between roles is decided there. Instances keep their fields final after construction.
 */
package com.torneno.object.transform;

import com.torneno.record.domain.RecordType;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.Roles;
import com.torneno.sites.SiteTemplate;
import com.torneno.tempo.rdbms.Feed;
import com.torneno.uicontainer.UiContainer;
import com.torneno.webapi.WebApi;

import java.util.LinkedHashSet;

public class EntityRoleHelper {

  /**
   * The feed kind has no auditor role, so null fills that slot, as the constructor note allows.
   */
  public static final EntityRoleHelper TEMPO_FEED = new EntityRoleHelper(Feed.ALL_ROLES, Roles.TEMPO_FEED_ADMIN,
      Roles.TEMPO_FEED_EDITOR, null, Roles.TEMPO_FEED_ENTRY_VIEWER);

  public static final EntityRoleHelper REPORT = new EntityRoleHelper(UiContainer.ALL_ROLES, Roles.REPORT_ADMIN,
      Roles.REPORT_EDITOR, Roles.REPORT_AUDITOR, Roles.REPORT_VIEWER);

  public static final EntityRoleHelper RECORD_TYPE = new EntityRoleHelper(RecordType.ALL_ROLES, Roles.RECORD_TYPE_ADMIN,
          Roles.RECORD_TYPE_EDITOR, Roles.RECORD_TYPE_AUDITOR, Roles.RECORD_TYPE_VIEWER);

  public static final EntityRoleHelper WEB_API_ENDPOINT = new EntityRoleHelper(WebApi.ALL_ROLES, Roles.WEB_API_ADMIN,
          Roles.WEB_API_EDITOR, Roles.WEB_API_AUDITOR, Roles.WEB_API_VIEWER);

  public static final EntityRoleHelper SITE = new EntityRoleHelper(SiteTemplate.ALL_ROLES, Roles.SITE_ADMIN,
      Roles.SITE_EDITOR, Roles.SITE_AUDITOR, Roles.SITE_VIEWER);

  /**
   * This is the kind's whole role set, and it is passed with every check; as a LinkedHashSet it
   * keeps insertion order.
   */
  private final LinkedHashSet<Role> allRoles;
  private final Role adminRole;
  private final Role editorRole;
  private final Role auditorRole;
  private final Role viewerRole;

  /**
   * Create instance of entity role helper. NOTE nulls are expected if no possible auditor or editor
   * role
   */
  public EntityRoleHelper (LinkedHashSet<Role> allRoles, Role adminRole, Role editorRole, Role auditorRole, Role viewerRole) {
    this.allRoles = allRoles;
    this.adminRole = adminRole;
    this.editorRole = editorRole;
    this.auditorRole = auditorRole;
    this.viewerRole = viewerRole;
  }

  /**
   * All four checks differ only in which level role they pass, and none of them alters any field.
   */
  public boolean isAdminRole(String roleName) {
    return Role.hasSufficientPrivileges(roleName, adminRole, allRoles);
  }

  public boolean isEditorRole(String roleName) {
    return Role.hasSufficientPrivileges(roleName, editorRole, allRoles);
  }

  public boolean isAuditorRole(String roleName) {
    return Role.hasSufficientPrivileges(roleName, auditorRole, allRoles);
  }

  public boolean isViewerRole(String roleName) {
    return Role.hasSufficientPrivileges(roleName, viewerRole, allRoles);
  }
}
