package com.torneno.ix;

import java.util.Set;

/**
 * Local ids (numeric ids, or names for settings) of objects, grouped by {@link Type}.
 */
public class LocalIdMap extends IdMap {
  @SuppressWarnings("unchecked")
  public <L> Set<L> get(Type<L, ?> type) {
    return (Set<L>) ids(type);
  }
}
