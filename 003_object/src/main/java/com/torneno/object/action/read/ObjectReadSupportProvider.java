/*
 * Indexes read supports by type id. buildFromList registers each support under every id its
 * getTypeIds returns, and get looks one up, returning an absent Optional when no support covers
 * the id.
 */
package com.torneno.object.action.read;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * Retrieves the appropriate {@link ObjectReadSupport} instance for the type
 */
public class ObjectReadSupportProvider {

  private final Map<Long, ObjectReadSupport<?>> objectReadSupportMapping;

  public ObjectReadSupportProvider(Map<Long, ObjectReadSupport<?>> objectReadSupportMapping) {
    this.objectReadSupportMapping = objectReadSupportMapping;
  }

  @SuppressWarnings("unchecked")
  public Optional<ObjectReadSupport> get(Long id) {
    return Optional.fromNullable(objectReadSupportMapping.get(id));
  }

  public static ObjectReadSupportProvider buildFromList(List<ObjectReadSupport<?>> objectReadSupportList) {
    ImmutableMap.Builder<Long, ObjectReadSupport<?>> objectReadSupportMapBuilder = ImmutableMap.builder();
    for (ObjectReadSupport<?> objectReadSupport : objectReadSupportList) {
      for (Long typeId : objectReadSupport.getTypeIds()) {
        // Guava's ImmutableMap builder throws at build when a key repeats, so two supports sharing
        // a type id fail construction.
        objectReadSupportMapBuilder.put(typeId, objectReadSupport);
      }
    }
    return new ObjectReadSupportProvider(objectReadSupportMapBuilder.build());
  }
}
