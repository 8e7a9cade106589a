package com.torneno.ix.analysis.index;

import java.util.Map;
import java.util.Set;

/**
 * The objects that one object depends on.
 */
public class ObjectDependencies extends ObjectRelationships {
  public ObjectDependencies(String uuid, Map<TypedUuid, Set<Relationship>> dependencies) {
    super(uuid, dependencies);
  }
}
