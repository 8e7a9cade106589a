/*
 * Holds constant maps from RoleKey to the role that each object type's security model uses. Most
 * maps give role names, either literals or names taken from Roles, and one gives Role objects. A
 * key missing from a map means that object type has no such role, and get returns null. All maps
 * are ImmutableMaps, so modifying them at runtime throws UnsupportedOperationException.
 */
package com.torneno.object.action.security;

import com.torneno.object.action.security.RoleMapDefinitionFacade.RoleKey;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.Roles;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Maps {@link RoleKey} to their corresponding role supported by our new ACL security
 * model for each object that is currently supported.
 *
 * <pre>
 * *------------------------------------------------------------------------------------------------*
 * | Object modelling/configuration                                        | Role                   |
 * *-----------------------------------------------------------------------+------------------------*
 * | Process Model                                                         | INITIATOR, MANAGER,    |
 * |                                                                       | EDITOR, VIEWER, ADMIN, |
 * |                                                                       | DENY                   |
 * *-----------------------------------------------------------------------+------------------------*
 * | Process Model Folder                                                  | ADMIN, EDITOR, VIEWER, |
 * |                                                                       | DENY                   |
 * *-----------------------------------------------------------------------+------------------------*
 * | Tempo Feed                                                            | ADMIN, EDITOR          |
 * *-----------------------------------------------------------------------+------------------------*
 * </pre>
 */
public final class RoleKeyToRoleConversionMap {
  // Process model roles
  public static final Map<RoleKey, String> PROCESS_MODEL_ROLE_KEY_TO_ROLE =
      ImmutableMap.<RoleKey, String>builder()
          .put(RoleKey.ADMINISTRATOR, "ADMIN_OWNER")
          .put(RoleKey.EDITOR, "EDITOR")
          .put(RoleKey.MANAGER, "MANAGER")
          .put(RoleKey.VIEWER, "VIEWER")
          .put(RoleKey.INITIATOR, "INITIATOR")
          .put(RoleKey.DENY, "EXPLICIT_NONMEMBER")
          .build();

  // Process model folder roles
  public static final Map<RoleKey, String> PROCESS_MODEL_FOLDER_ROLE_KEY_TO_ROLE =
      ImmutableMap.<RoleKey, String>builder()
          .put(RoleKey.ADMINISTRATOR, "ADMIN_OWNER")
          .put(RoleKey.EDITOR, "EDITOR")
          .put(RoleKey.VIEWER, "VIEWER")
          .put(RoleKey.DENY, "EXPLICIT_NONMEMBER")
          .build();

  /**
   * Tempo feeds map only ADMINISTRATOR and EDITOR; a lookup of VIEWER or DENY here returns null.
   */
  public static final Map<RoleKey, String> TEMPO_FEED_ROLE_KEY_TO_ROLE =
      ImmutableMap.<RoleKey, String>builder()
          .put(RoleKey.ADMINISTRATOR, Roles.TEMPO_FEED_ADMIN.getName())
          .put(RoleKey.EDITOR, Roles.TEMPO_FEED_EDITOR.getName())
          .build();

  /**
   * Record types accept four keys, including AUDITOR, and have no DENY entry.
   */
  public static final Map<RoleKey, String> RECORD_TYPE_ROLE_KEY_TO_ROLE =
      ImmutableMap.<RoleKey, String>builder()
          .put(RoleKey.ADMINISTRATOR, Roles.RECORD_TYPE_ADMIN.getName())
          .put(RoleKey.EDITOR, Roles.RECORD_TYPE_EDITOR.getName())
          .put(RoleKey.AUDITOR, Roles.RECORD_TYPE_AUDITOR.getName())
          .put(RoleKey.VIEWER, Roles.RECORD_TYPE_VIEWER.getName())
          .build();

  /**
   * Reports use the same four-key shape as record types, with report role names.
   */
  public static final Map<RoleKey, String> REPORT_ROLE_KEY_TO_ROLE =
      ImmutableMap.<RoleKey, String>builder()
          .put(RoleKey.ADMINISTRATOR, Roles.REPORT_ADMIN.getName())
          .put(RoleKey.EDITOR, Roles.REPORT_EDITOR.getName())
          .put(RoleKey.AUDITOR, Roles.REPORT_AUDITOR.getName())
          .put(RoleKey.VIEWER, Roles.REPORT_VIEWER.getName())
          .build();

  /**
   * Site role names keyed by the four keys, without DENY.
   */
  public static final Map<RoleKey, String> SITE_ROLE_KEY_TO_ROLE =
      ImmutableMap.<RoleKey, String>builder()
          .put(RoleKey.ADMINISTRATOR, Roles.SITE_ADMIN.getName())
          .put(RoleKey.EDITOR, Roles.SITE_EDITOR.getName())
          .put(RoleKey.AUDITOR, Roles.SITE_AUDITOR.getName())
          .put(RoleKey.VIEWER, Roles.SITE_VIEWER.getName())
          .build();

  /**
   * Same contents as the map above, so a lookup in either gives the same name.
   */
  public static final Map<RoleKey, String> SITE_ROLE_KEY_TO_ROLE_NAME =
      ImmutableMap.<RoleKey, String>builder()
          .put(RoleKey.ADMINISTRATOR, Roles.SITE_ADMIN.getName())
          .put(RoleKey.EDITOR, Roles.SITE_EDITOR.getName())
          .put(RoleKey.AUDITOR, Roles.SITE_AUDITOR.getName())
          .put(RoleKey.VIEWER, Roles.SITE_VIEWER.getName())
          .build();

  /**
   * Values are Role objects rather than names, so callers get a Role and must call getName
   * themselves if they need a string.
   */
  public static final Map<RoleKey, Role> WEB_API_ROLE_KEY_TO_ROLE_MAP =
      ImmutableMap.<RoleKey, Role>builder()
          .put(RoleKey.ADMINISTRATOR, Roles.WEB_API_ADMIN)
          .put(RoleKey.EDITOR, Roles.WEB_API_EDITOR)
          .put(RoleKey.AUDITOR, Roles.WEB_API_AUDITOR)
          .put(RoleKey.VIEWER, Roles.WEB_API_VIEWER)
          .build();

  /**
   * Communities map only ADMINISTRATOR and DENY, to literal role names.
   */
  public static final Map<RoleKey, String> COMMUNITY_ROLE_KEY_TO_ROLE =
      ImmutableMap.<RoleKey, String>builder()
          .put(RoleKey.ADMINISTRATOR, "administrators")
          .put(RoleKey.DENY, "denyAdministrators")
          .build();

  /**
   * Blocks instantiation, including through reflection, since the class holds only constants.
   */
  private RoleKeyToRoleConversionMap() {
    throw new AssertionError();
  }
}
