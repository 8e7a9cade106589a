package com.torneno.ix;

import com.torneno.ix.binding.LocalBindingMap;
import com.torneno.type.AppianTypeLong;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the {@link Type} that objects of a core type are moved as.
 */
public final class TypeIxTypeResolver {
  private static final Map<Long, Type<?, ?>> BY_CORE_TYPE_ID = new HashMap<>();

  static {
    for (Type<?, ?> type : Type.ALL_TYPES) {
      BY_CORE_TYPE_ID.put(type.getCoreTypeId(), type);
    }
    for (Long contentTypeId : new Long[] {AppianTypeLong.FOLDER, AppianTypeLong.DOCUMENT,
      AppianTypeLong.DOCUMENT_OR_FOLDER, AppianTypeLong.CONTENT_FOLDER, AppianTypeLong.CONTENT_DOCUMENT,
      AppianTypeLong.KNOWLEDGE_CENTER, AppianTypeLong.COMMUNITY, AppianTypeLong.CONTENT_KNOWLEDGE_CENTER,
      AppianTypeLong.CONTENT_COMMUNITY, AppianTypeLong.CONTENT, AppianTypeLong.CONTENT_CUSTOM,
      AppianTypeLong.CONTENT_RULE, AppianTypeLong.CONTENT_FREEFORM_RULE, AppianTypeLong.RULE,
      AppianTypeLong.CONTENT_CONSTANT, AppianTypeLong.QUERY_RULE, AppianTypeLong.RULE_FOLDER,
      AppianTypeLong.DECISION_TABLE}) {
      BY_CORE_TYPE_ID.put(contentTypeId, Type.CONTENT);
    }
    BY_CORE_TYPE_ID.put(AppianTypeLong.UI_CONTAINER, Type.TEMPO_REPORT);
    BY_CORE_TYPE_ID.put(AppianTypeLong.RECORD_TYPE_ID, Type.RECORD_TYPE);
    BY_CORE_TYPE_ID.put(AppianTypeLong.PAGE, Type.PORTAL_PAGE);
  }

  private TypeIxTypeResolver() {
  }

  /** The type objects of this core type are moved as, or null if they are not moved. */
  @SuppressWarnings("unchecked")
  public static <L, G> Type<L, G> getIxType(Long coreTypeId) {
    return (Type<L, G>) BY_CORE_TYPE_ID.get(coreTypeId);
  }

  /** The core type id of each bound object, by uuid. */
  public static Map<String, Long> toUuidTypeIdMap(LocalBindingMap bindings) {
    Map<String, Long> typeIds = new HashMap<>();
    for (Type<?, ?> type : Type.ALL_TYPES) {
      bindings.get(type).forEach((uuid, typeId) -> typeIds.put(uuid.toString(), typeId));
    }
    return typeIds;
  }
}
