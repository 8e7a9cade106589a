/*
 * Declares the fixed roles of record types, reports, sites, web APIs and Tempo feeds. Each role
 * pairs a unique name with a level from Role, and BY_NAME indexes all of them so
 * Role.getRoleByName can resolve a stored name. Because levels are plain numbers, role rank is
 * compared only by level.
 */
package com.torneno.security.acl;

import static com.torneno.security.acl.Role.ADMIN;
import static com.torneno.security.acl.Role.AUDITOR;
import static com.torneno.security.acl.Role.EDITOR;
import static com.torneno.security.acl.Role.VIEWER;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

/**
 * The roles of the entity-backed object types.
 */
public final class Roles {
  /**
   * Names must be unique across every type, because BY_NAME is keyed by name.
   */
  public static final Role RECORD_TYPE_ADMIN = new Role("record_type_admin", ADMIN);
  public static final Role RECORD_TYPE_EDITOR = new Role("record_type_editor", EDITOR);
  public static final Role RECORD_TYPE_AUDITOR = new Role("record_type_auditor", AUDITOR);
  public static final Role RECORD_TYPE_VIEWER = new Role("record_type_viewer", VIEWER);

  public static final Role REPORT_ADMIN = new Role("report_admin", ADMIN);
  public static final Role REPORT_EDITOR = new Role("report_editor", EDITOR);
  public static final Role REPORT_AUDITOR = new Role("report_auditor", AUDITOR);
  public static final Role REPORT_VIEWER = new Role("report_viewer", VIEWER);

  public static final Role SITE_ADMIN = new Role("site_admin", ADMIN);
  public static final Role SITE_EDITOR = new Role("site_editor", EDITOR);
  public static final Role SITE_AUDITOR = new Role("site_auditor", AUDITOR);
  public static final Role SITE_VIEWER = new Role("site_viewer", VIEWER);

  public static final Role WEB_API_ADMIN = new Role("web_api_admin", ADMIN);
  public static final Role WEB_API_EDITOR = new Role("web_api_editor", EDITOR);
  public static final Role WEB_API_AUDITOR = new Role("web_api_auditor", AUDITOR);
  public static final Role WEB_API_VIEWER = new Role("web_api_viewer", VIEWER);

  /**
   * Feeds have three roles and no auditor; the entry viewer takes the viewer level.
   */
  public static final Role TEMPO_FEED_ADMIN = new Role("tempo_feed_admin", ADMIN);
  public static final Role TEMPO_FEED_EDITOR = new Role("tempo_feed_editor", EDITOR);
  public static final Role TEMPO_FEED_ENTRY_VIEWER = new Role("tempo_feed_entry_viewer", VIEWER);

  /**
   * Maps.uniqueIndex throws on a duplicate name, which makes this class fail to load. A constant
   * left out of this list cannot be found by name, and getRoleByName throws
   * IllegalArgumentException for it.
   */
  static final ImmutableMap<String, Role> BY_NAME = Maps.uniqueIndex(ImmutableList.of(
      RECORD_TYPE_ADMIN, RECORD_TYPE_EDITOR, RECORD_TYPE_AUDITOR, RECORD_TYPE_VIEWER,
      REPORT_ADMIN, REPORT_EDITOR, REPORT_AUDITOR, REPORT_VIEWER,
      SITE_ADMIN, SITE_EDITOR, SITE_AUDITOR, SITE_VIEWER,
      WEB_API_ADMIN, WEB_API_EDITOR, WEB_API_AUDITOR, WEB_API_VIEWER,
      TEMPO_FEED_ADMIN, TEMPO_FEED_EDITOR, TEMPO_FEED_ENTRY_VIEWER), Role::getName);

  /**
   * Holds only constants, so it is never instantiated.
   */
  private Roles() {
  }
}
