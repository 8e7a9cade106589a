package com.torneno.ix;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Ids of objects grouped by {@link Type}; each type's set is made when first asked for.
 */
public abstract class IdMap {
  private final Map<Type<?, ?>, Set<Object>> ids = new LinkedHashMap<>();

  protected Set<Object> ids(Type<?, ?> type) {
    return ids.computeIfAbsent(type, t -> new LinkedHashSet<>());
  }

  /** The types that hold at least one id, each with its ids. */
  public Iterator<Map.Entry<Type<?, ?>, Set<Object>>> iteratorOverNonEmptyCollections() {
    return ids.entrySet().stream().filter(e -> !e.getValue().isEmpty()).iterator();
  }

  /** Adds every id of the other map. */
  public void addAll(IdMap other) {
    other.ids.forEach((type, typeIds) -> ids(type).addAll(typeIds));
  }

  /** The non-empty sets by type key, e.g. {content=[5, 6], datatype=[700]}. */
  @Override
  public String toString() {
    Map<Type<?, ?>, Set<Object>> nonEmpty = new LinkedHashMap<>(ids);
    nonEmpty.values().removeIf(Set::isEmpty);
    return nonEmpty.toString();
  }
}
