package com.torneno.ix;

import com.torneno.core.expr.portable.Type;
import com.torneno.ix.diagnostics.PackageObjectIdentifier;

import java.util.Map;

import com.google.common.collect.ImmutableMap;

/**
 * Maps between core types and the types objects are moved as.
 */
public class CoreTypeIxTypeMapping {
  private static final Map<String, Type<?>> CONTENT_CLASS_TYPES = ImmutableMap.of(
    "KnowledgeFolder", Type.FOLDER,
    "CommunityKnowledgeCenter", Type.KNOWLEDGE_CENTER);

  public com.torneno.ix.Type<?, ?> getIxType(Type<?> coreType, Object id) {
    return TypeIxTypeResolver.getIxType(coreType.getTypeId());
  }

  /** The core type of an object moved as this type; content is reported as a content item. */
  public Type<?> getCoreType(com.torneno.ix.Type<?, ?> ixType, Object id) {
    return Type.getType(ixType.getCoreTypeId());
  }

  public Type<?> getCoreType(PackageObjectIdentifier object) {
    return getCoreType(object.getType(), object.getSrcId());
  }

  /** The core type of a content class: the nearest class whose name names a core type. */
  public Type<?> getContentCoreType(Class<?> contentClass) {
    for (Class<?> c = contentClass; c != null; c = c.getSuperclass()) {
      Type<?> type = CONTENT_CLASS_TYPES.getOrDefault(c.getSimpleName(), Type.getType(c.getSimpleName()));
      if (type != null && type.isIdType()) {
        return type;
      }
    }
    return Type.CONTENT_ITEM;
  }
}
