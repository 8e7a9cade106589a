package com.torneno.ix.analysis.index;

import java.util.Map;
import java.util.Set;

/**
 * The objects that depend on one object.
 */
public class ObjectImpacts extends ObjectRelationships {
  public ObjectImpacts(String uuid, Map<TypedUuid, Set<Relationship>> impacts) {
    super(uuid, impacts);
  }
}
