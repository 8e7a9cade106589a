/*
 * Keeps one fixed, unmodifiable set of datatype ids, so a caller can tell whether a datatype's
 * values are content items by testing membership.
 */
package com.torneno.content;

import com.torneno.type.AppianTypeLong;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The datatypes whose values are content items of the content engine.
 */
public final class ContentType {
  /**
   * ImmutableSet.of keeps insertion order, drops repeated ids, and rejects any add or remove with
   * UnsupportedOperationException.
   */
  private static final Set<Long> CONTENT_DATATYPE_IDS = ImmutableSet.of(AppianTypeLong.FOLDER, AppianTypeLong.DOCUMENT,
      AppianTypeLong.CONTENT_ITEM, AppianTypeLong.CONTENT_FOLDER, AppianTypeLong.CONTENT_DOCUMENT,
      AppianTypeLong.KNOWLEDGE_CENTER, AppianTypeLong.COMMUNITY, AppianTypeLong.CONTENT_KNOWLEDGE_CENTER,
      AppianTypeLong.CONTENT_COMMUNITY, AppianTypeLong.CONTENT_CUSTOM, AppianTypeLong.CONTENT_RULE,
      AppianTypeLong.CONTENT_FREEFORM_RULE, AppianTypeLong.CONTENT_CONSTANT, AppianTypeLong.RULE,
      AppianTypeLong.DATA_STORE, AppianTypeLong.QUERY_RULE, AppianTypeLong.RULE_FOLDER, AppianTypeLong.DECISION_TABLE);

  private ContentType() {
  }

  public static Set<Long> getContentDatatypeIds() {
    // The same set instance is returned on every call and shared by all callers.
    return CONTENT_DATATYPE_IDS;
  }
}
