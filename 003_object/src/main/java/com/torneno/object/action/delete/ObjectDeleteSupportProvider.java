/*
 * Indexes delete supports by type id so a caller can look up the support for one type.
 * buildFromList registers each support once for every id from its getTypeIds, and get wraps a
 * missed lookup as an absent Optional.
 */
package com.torneno.object.action.delete;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * Retrieves the appropriate {@link ObjectDeleteSupport} instance for the type
 */
public class ObjectDeleteSupportProvider {

  private final Map<Long, ObjectDeleteSupport<?>> objectDeleteSupportMapping;

  public ObjectDeleteSupportProvider(Map<Long, ObjectDeleteSupport<?>> objectDeleteSupportMapping) {
    this.objectDeleteSupportMapping = objectDeleteSupportMapping;
  }

  @SuppressWarnings("unchecked")
  public Optional<ObjectDeleteSupport> get(Long id) {
    return Optional.fromNullable(objectDeleteSupportMapping.get(id));
  }

  public static ObjectDeleteSupportProvider buildFromList(List<ObjectDeleteSupport<?>> objectDeleteSupportList) {
    ImmutableMap.Builder<Long, ObjectDeleteSupport<?>> objectDeleteSupportMapBuilder = ImmutableMap.builder();
    for (ObjectDeleteSupport<?> objectDeleteSupport : objectDeleteSupportList) {
      for (Long typeId : objectDeleteSupport.getTypeIds()) {
        // Guava's ImmutableMap builder rejects duplicate keys at build, so two supports that
        // report the same type id make buildFromList throw.
        objectDeleteSupportMapBuilder.put(typeId, objectDeleteSupport);
      }
    }
    return new ObjectDeleteSupportProvider(objectDeleteSupportMapBuilder.build());
  }
}
