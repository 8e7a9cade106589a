/*
 * Identifies a design object by content type, uuid and version id, and converts that triple to and
 * from a slash-separated string identifier. The nested enum gives each content type a label, a
 * short id, its backing Appian type ids and an optional url stub. A static map, built once when
 * the class loads, finds the content type for a backing type id. toStringIdentifier and
 * fromStringIdentifier use the same field order, which DATATYPE swaps. Equality and hashing cover
 * all three fields.
 */
package com.torneno.record.ui;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.ControlPanelDesignObjectConstants;
import com.torneno.core.expr.portable.cdt.ControlPanelTierItemDesignObjectConstants;
import com.torneno.core.expr.portable.cdt.MessageExecutorConstants;
import com.torneno.core.expr.portable.cdt.PluginInfoConstants;
import com.torneno.core.type.CoreTypeLong;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

public final class ContentUuidWithType {
  /**
   * Each lookup below scans values() in declaration order and returns the first match, or null
   * when none matches, so callers must handle null.
   */
  public enum ContentType {
    // Each content type has a label, an id, its backing Appian type ids and an optional url stub.
    DATATYPE("datatype", (short) 1, new Integer[]{80}),
    RULE("rule", (short) 2, new Integer[]{39}, "rule"),
    /**
     * An empty url stub differs from a null one: valueFromUrlStub("") returns APPLICATION, while
     * constants with a null stub are never matched.
     */
    APPLICATION("application", (short) 3, new Integer[]{86}, ""),
    INTERFACE("interface", (short) 4, new Integer[]{260}, "interface"),
    RECORD("record", (short) 5, new Integer[]{228}),
    WEBAPI("webapi", (short) 6, new Integer[]{232}, "webapi"),
    SITE("site", (short) 7, new Integer[]{236}),
    RULE_FOLDER("rulefolder", (short) 8, new Integer[]{85}),
    DECISION("decision", (short) 9, new Integer[]{248}, "decision"),
    OUTBOUND_INTEGRATION("integration", (short) 10, new Integer[]{250}, "integration"),
    CONNECTED_SYSTEM("connectedsystem", (short) 11, new Integer[]{256}, "connectedSystem"),
    DOCUMENT_FOLDER("documentfolder", (short) 12, new Integer[]{12}),
    KNOWLEDGE_CENTER("knowledgecenter", (short) 13, new Integer[]{19}),
    COMMUNITY("community", (short) 14, new Integer[]{20}),
    GROUP("group", (short) 15, new Integer[]{5}),
    PROCESS_MODEL_FOLDER("processmodelfolder", (short) 16, new Integer[]{200}),
    GROUP_TYPE("grouptype", (short) 17, new Integer[]{41}),
    CONSTANT("constant", (short) 18, new Integer[]{40}),
    /**
     * Both listed type ids are put in the type-id map, so each maps back to REPORT.
     */
    REPORT("report", (short) 19, new Integer[]{218, 220}),
    FEED("feed", (short) 20, new Integer[]{87}),
    DOCUMENT("document", (short) 21, new Integer[]{13}),
    PROCESS_MODEL("processmodel", (short) 22, new Integer[]{23}),
    DATA_STORE("datastore", (short) 23, new Integer[]{82}),
    PROCESS_REPORT("processreport", (short) 24, new Integer[]{-1}),
    PLUGIN("plugin", (short) 25, new Integer[]{Type.getType(PluginInfoConstants.QNAME).getTypeId().intValue()}),
    FEATURE_FLAG("featureflag", (short) 26, new Integer[]{CoreTypeLong.FEATURE_FLAG.intValue()}),
    /**
     * With no backing type ids, this constant never enters the type-id map, so
     * getContentTypeFromTypeId never returns it.
     */
    REMOTE_DESIGN_OBJECT("remotedesignobject", (short) 27, new Integer[]{}, "remoteDesignObject"),
    PORTAL("portal", (short) 28, new Integer[]{CoreTypeLong.PORTAL.intValue()}),
    TRANSLATION_SET("translationset", (short) 29, new Integer[]{CoreTypeLong.TRANSLATION_SET_DESIGN_OBJECT.intValue()}),
    TRANSLATION_STRING("translationstring", (short) 30, new Integer[]{CoreTypeLong.TRANSLATION_STRING_DESIGN_OBJECT.intValue()}),
    /**
     * The supplier form runs the type lookup only when getAppianType is called, and runs it again
     * on each call, rather than when the enum constants are created.
     */
    CONTROL_PANEL("controlpanel", (short) 31, () -> new Integer[]{Type.getType(ControlPanelDesignObjectConstants.QNAME).getTypeId().intValue()}),
    CONTROL_PANEL_TIER_ITEM("controlpaneltieritem", (short) 32, () -> new Integer[]{Type.getType(ControlPanelTierItemDesignObjectConstants.QNAME).getTypeId().intValue()}),
    MESSAGE_EXECUTOR("messageexecutor", (short) 33, () -> new Integer[]{Type.getType(MessageExecutorConstants.QNAME).getTypeId().intValue()});

    private final String label;
    private final short id;
    /**
     * A supplier holds both kinds of input, so fixed arrays and lazily computed ids are read
     * through the same call.
     */
    private final Supplier<Integer[]> appianType;
    private final String urlStub;

    /**
     * The array constructors wrap the array in a supplier that always returns that same array, and
     * they leave urlStub null when it is omitted.
     */
    ContentType(final String label, final short id, final Integer[] appianType) {
      this (label, id, () -> appianType, null);
    }

    ContentType(final String label, final short id, final Supplier<Integer[]> appianType) {
      this (label, id, appianType, null);
    }

    ContentType(final String label, final short id, final Integer[] appianType, final String urlStub) {
      this (label, id, () -> appianType, urlStub);
    }

    ContentType(final String label, final short id, final Supplier<Integer[]> appianType, final String urlStub) {
      this.label = label;
      this.id = id;
      this.urlStub = urlStub;
      this.appianType = appianType;
    }

    public String getLabel() {
      return label;
    }

    public short getId() {
      return id;
    }

    public String getUrlStub() {
      return urlStub;
    }

    /**
     * The backing Appian type of the given content type.
     * @return a copy of the backing Appian type ids
     */
    public Integer[] getAppianType() {
      // The copy stops callers from changing the array that array-form constants share across
      // every call.
      Integer[] types = appianType.get();
      return Arrays.copyOf(types, types.length);
    }

    /**
     * Converts a short into the equivalent ContentType. Returns null if no enum is found.
     * @param id The id number for the desired ContentType
     * @return The ContentType, or null if not found
     */
    public static ContentType valueFromId (final short id) {
      for (final ContentType c: ContentType.values()) {
        if (c.getId() == id) {
          return c;
        }
      }
      return null;
    }

    /**
     * equalsIgnoreCase returns false for a null argument, so a null label yields null.
     */
    public static ContentType valueFromLabel (final String label) {
      for (final ContentType c: ContentType.values()) {
        if (c.getLabel().equalsIgnoreCase(label)) {
          return c;
        }
      }
      return null;
    }

    /**
     * Constants without a stub are skipped, and a null urlStub never matches.
     */
    public static ContentType valueFromUrlStub (final String urlStub) {
      for (final ContentType c: ContentType.values()) {
        final String stub = c.getUrlStub();
        if (stub != null && stub.equals(urlStub)) {
          return c;
        }
      }
      return null;
    }
  }

  private static final Map<Integer, ContentType> appianTypeToContentType;

  // init map of appian types to content types
  static {
    // Each backing id of each constant is put in the map. If two constants listed the same id, the
    // one declared later would replace the earlier one.
    appianTypeToContentType = Maps.newHashMapWithExpectedSize(ContentType.values().length);
    for (ContentType c : ContentType.values()) {
      Integer[] appianType = c.getAppianType();
      for (int type : appianType) {
        appianTypeToContentType.put(type, c);
      }
    }
  }

  private final String contentUuid;
  private final Integer versionId;
  private final ContentType contentType;

  public ContentUuidWithType(ContentType contentType, String contentUuid, Integer versionId) {
    this.contentUuid = contentUuid;
    this.versionId = versionId;
    this.contentType = contentType;
  }

  /**
   * Returns null for any id that no constant lists.
   */
  public static ContentType getContentTypeFromTypeId(int id) {
    return appianTypeToContentType.get(id);
  }

  public String getContentUuid() {
    return contentUuid;
  }

  public Integer getVersionId() {
    return versionId;
  }

  public ContentType getContentType() {
    return contentType;
  }

  /**
   * For RULE with uuid "abc" and version 3 this gives "2/abc/3", and for DATATYPE it gives
   * "1/3/abc". A null version is appended as "null".
   */
  public String toStringIdentifier() {
    StringBuilder sb = new StringBuilder();
    switch (contentType) {
      case DATATYPE:
        // Datatypes put the version before the uuid.
        sb.append(contentType.getId()).append("/").append(versionId).append("/").append(contentUuid);
        break;
      default:
        sb.append(contentType.getId()).append("/").append(contentUuid).append("/").append(versionId);
        break;
    }
    return sb.toString();
  }

  /**
   * Parses the form written by toStringIdentifier. For "2/abc/3" the slashes fall at indexes 1 and
   * 5, giving "2", "abc" and "3", so the type is RULE, the uuid is "abc" and the version is 3. For
   * non-datatype ids the uuid ends at the second slash, while a datatype uuid takes all text after
   * it.
   */
  public static ContentUuidWithType fromStringIdentifier(String identifier) {
    ContentType contentType;
    String contentUuid = null;
    Integer versionId = null;

    int indexOfFirstSlash = identifier.indexOf("/");
    int indexOfSecondSlash = identifier.indexOf("/", indexOfFirstSlash + 1);
    // With fewer than two slashes, an index is -1 and substring throws
    // StringIndexOutOfBoundsException.
    String substring1 = identifier.substring(0, indexOfFirstSlash);
    String substring2 = identifier.substring(indexOfFirstSlash + 1, indexOfSecondSlash);
    String substring3 = identifier.substring(indexOfSecondSlash + 1);
    // An unknown id gives null here, and the switch on null then throws NullPointerException.
    contentType = ContentType.valueFromId(Short.valueOf(substring1));
    switch (contentType) {
      case DATATYPE:
        // Datatypes put the version before the uuid.
        versionId =  Integer.valueOf(substring2);
        contentUuid = substring3;
        break;
      default:
        // A "null" version written by toStringIdentifier makes Integer.valueOf throw
        // NumberFormatException, so null versions do not round-trip.
        versionId =  Integer.valueOf(substring3);
        contentUuid = substring2;
        break;
    }

    return new ContentUuidWithType(contentType, contentUuid, versionId);
  }

  /**
   * Objects.equals treats two null fields as equal, which matches hashCode's use of 0 for null
   * fields.
   */
  @Override
  public boolean equals(Object other) {
    boolean result = false;
    if (other instanceof ContentUuidWithType) {
      ContentUuidWithType that = (ContentUuidWithType) other;
      result = Objects.equals(contentType, that.contentType)
        && Objects.equals(contentUuid, that.contentUuid)
        && Objects.equals(versionId, that.versionId);
    }
    return result;
  }

  @Override
  public int hashCode() {
    int prime = 31;
    int result = 1;
    result = prime * result + (contentType == null ? 0 : contentType.hashCode());
    result = prime * result + (contentUuid == null ? 0 : contentUuid.hashCode());
    result = prime * result + (versionId == null ? 0 : versionId.hashCode());
    return result;
  }
}
