package com.torneno.ix;

import java.util.Set;

/**
 * Uuids of objects (qualified names for datatypes), grouped by {@link Type}.
 */
public class GlobalIdMap extends IdMap {
  @SuppressWarnings("unchecked")
  public <G> Set<G> get(Type<?, G> type) {
    return (Set<G>) ids(type);
  }
}
