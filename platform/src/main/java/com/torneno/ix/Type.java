/*
 * Defines the fixed set of object kinds that import and export handle. Each is a singleton with a
 * key, a local id class and a core type id. The constructor is private and equals is not
 * overridden, so types compare by identity and work as map keys in IdMap and GlobalIdMapTypeMap.
 * ALL_TYPES fixes the write order, and other classes derive lookups from it, such as
 * TypeIxTypeResolver's map from core type ids.
 */
package com.torneno.ix;

import com.torneno.type.AppianTypeLong;

import java.util.List;

import javax.xml.namespace.QName;

import com.google.common.collect.ImmutableList;

/**
 * A kind of object that import and export move, with the classes of its local ids (L) and of its
 * uuids (G; qualified names for datatypes) and the core type id it is reported under.
 */
public final class Type<L, G> {
  /**
   * This is last in ALL_TYPES, and MissingReferencesFacade leaves it out even though its local ids
   * are Long.
   */
  public static final Type<Long, String> APPLICATION = new Type<>(
    "application", Long.class, AppianTypeLong.APPLICATION);
  public static final Type<Long, String> CONTENT = new Type<>("content", Long.class, AppianTypeLong.CONTENT_ITEM);
  /**
   * This is the only type whose uuids are QNames; its local ids are still Long.
   */
  public static final Type<Long, QName> DATATYPE = new Type<>("datatype", Long.class, AppianTypeLong.DATATYPE);
  public static final Type<Long, String> DATA_STORE = new Type<>("dataStore", Long.class, AppianTypeLong.DATA_STORE);
  public static final Type<Long, String> GROUP = new Type<>("group", Long.class, AppianTypeLong.GROUP);
  public static final Type<Long, String> GROUP_TYPE = new Type<>("groupType", Long.class, AppianTypeLong.GROUP_TYPE);
  public static final Type<Long, String> PROCESS_MODEL_FOLDER = new Type<>(
    "processModelFolder", Long.class, AppianTypeLong.PROCESS_MODEL_FOLDER);
  public static final Type<Long, String> PROCESS_MODEL = new Type<>(
    "processModel", Long.class, AppianTypeLong.PROCESS_MODEL);
  public static final Type<Long, String> PORTAL_PAGE = new Type<>("page", Long.class, AppianTypeLong.PORTAL_PAGE);
  public static final Type<Long, String> TEMPO_FEED = new Type<>("tempoFeed", Long.class, AppianTypeLong.TEMPO_FEED);
  public static final Type<Long, String> RECORD_TYPE = new Type<>("recordType", Long.class, AppianTypeLong.RECORD_TYPE);
  public static final Type<Long, String> TEMPO_REPORT = new Type<>(
    "tempoReport", Long.class, AppianTypeLong.TEMPO_REPORT);
  public static final Type<Long, String> TASK_REPORT = new Type<>("taskReport", Long.class, AppianTypeLong.TASK_REPORT);
  public static final Type<Long, String> WEB_API = new Type<>("webApi", Long.class, AppianTypeLong.WEB_API);
  public static final Type<Long, String> SITE = new Type<>("site", Long.class, AppianTypeLong.SITE);
  /**
   * These three settings types have String local ids, so MissingReferencesFacade, which keeps only
   * types whose id class is Long.class, never lists them.
   */
  public static final Type<String, String> DATA_SOURCE = new Type<>(
    "dataSource", String.class, AppianTypeLong.DATA_SOURCE);
  public static final Type<String, String> ADMINISTERED_PROPERTY = new Type<>(
    "administeredProperty", String.class, AppianTypeLong.ADMINISTERED_PROPERTY);
  public static final Type<String, String> THIRD_PARTY_CREDENTIALS = new Type<>(
    "thirdPartyCredentials", String.class, AppianTypeLong.THIRD_PARTY_CREDENTIALS);

  /** Every type, in the order a package is written: settings first, applications last. */
  public static final List<Type<?, ?>> ALL_TYPES = ImmutableList.of(DATA_SOURCE, ADMINISTERED_PROPERTY,
    THIRD_PARTY_CREDENTIALS, GROUP_TYPE, GROUP, DATATYPE, DATA_STORE, CONTENT, PROCESS_MODEL_FOLDER, PROCESS_MODEL,
    PORTAL_PAGE, TEMPO_FEED, RECORD_TYPE, TEMPO_REPORT, TASK_REPORT, WEB_API, SITE, APPLICATION);

  /**
   * toString returns this key, so an id map prints as, for example, {group=[3], site=[9]}.
   */
  private final String key;
  /**
   * MissingReferencesFacade compares this with Long.class by identity to choose its types.
   */
  private final Class<L> idClass;
  /**
   * TypeIxTypeResolver keys its reverse map by this id. If two types shared an id, the one later
   * in ALL_TYPES would win there.
   */
  private final Long coreTypeId;

  /**
   * Being private keeps the constants the only instances, so the default identity equals matches
   * each one to exactly itself.
   */
  private Type(String key, Class<L> idClass, Long coreTypeId) {
    this.key = key;
    this.idClass = idClass;
    this.coreTypeId = coreTypeId;
  }

  public String getKey() {
    return key;
  }

  public Class<L> getIdClass() {
    return idClass;
  }

  /** The core type id that objects of this type are reported under. */
  public Long getCoreTypeId() {
    return coreTypeId;
  }

  @Override
  public String toString() {
    return key;
  }
}
