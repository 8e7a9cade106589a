/*
 * Maps object type ids to the save support registered for them, so a support can be looked up by
 * the type of the object being saved.
 */
package com.torneno.object.action.create;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Requires type-id is always defined.
 */
public class ObjectSaveSupportProvider {
  private final Map<Long, ObjectSaveSupport<?>> objectSaveSupportMapping;

  public ObjectSaveSupportProvider(Map<Long, ObjectSaveSupport<?>> objectSaveSupportMapping) {
    this.objectSaveSupportMapping = objectSaveSupportMapping;
  }

  /**
   * Returns an empty Optional when no support is registered for the id; the Optional uses the raw
   * type.
   */
  public Optional<ObjectSaveSupport> get(Long id) {
    return Optional.ofNullable(objectSaveSupportMapping.get(id));
  }

  public static ObjectSaveSupportProvider buildFromList(List<ObjectSaveSupport<?>> objectSaveSupportList) {
    ImmutableMap.Builder<Long, ObjectSaveSupport<?>> objectSaveSupportMapBuilder = ImmutableMap.builder();
    for (ObjectSaveSupport<?> objectSaveSupport : objectSaveSupportList) {
      // One support may claim several type ids and is stored once under each of them.
      for (Long typeId : objectSaveSupport.getTypeIds()) {
        objectSaveSupportMapBuilder.put(typeId, objectSaveSupport);
      }
    }

    // ImmutableMap.Builder.build throws IllegalArgumentException if two supports claim the same
    // type id, so each id may be claimed only once across the list.
    return new ObjectSaveSupportProvider(objectSaveSupportMapBuilder.build());
  }
}
