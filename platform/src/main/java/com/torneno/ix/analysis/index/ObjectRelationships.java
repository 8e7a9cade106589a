/*
 * Holds one object's uuid and copies the given relationships at construction, keeping the map's
 * iteration order. Later changes to the caller's map do not show here.
 */
package com.torneno.ix.analysis.index;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The objects related to one object, each with the relationships that join them.
 */
public abstract class ObjectRelationships {
  private final String uuid;
  private final Map<TypedUuid, Set<Relationship>> relationships = new LinkedHashMap<>();

  protected ObjectRelationships(String uuid, Map<TypedUuid, Set<Relationship>> relationships) {
    this.uuid = uuid;
    this.relationships.putAll(relationships);
  }

  public String getUuid() {
    return uuid;
  }

  public Set<TypedUuid> getAllTypedUuids() {
    // This is the live key set, so removing from it drops that object's relationships.
    return relationships.keySet();
  }

  public Set<Relationship> getRelationshipsForTypedUuid(TypedUuid typedUuid) {
    // Returns null for an object that is not related.
    return relationships.get(typedUuid);
  }
}
