package com.torneno.ix;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A value per object, keyed by type and uuid, that also knows each object's local id.
 */
public class GlobalIdMapTypeMap<V> {
  private final Map<Type<?, ?>, Map<Object, V>> values = new LinkedHashMap<>();
  private final Map<Type<?, ?>, Map<Object, Object>> localIds = new LinkedHashMap<>();

  public Map<Object, V> get(Type<?, ?> type) {
    return values.computeIfAbsent(type, t -> new LinkedHashMap<>());
  }

  /** The local id of each object of this type, by uuid. */
  public Map<Object, Object> getLocalIds(Type<?, ?> type) {
    return localIds.computeIfAbsent(type, t -> new LinkedHashMap<>());
  }

  public void put(Type<?, ?> type, Object uuid, Object localId, V value) {
    get(type).put(uuid, value);
    if (localId != null) {
      getLocalIds(type).put(uuid, localId);
    }
  }

  public GlobalIdMap getGlobalIdMap() {
    GlobalIdMap globalIdMap = new GlobalIdMap();
    values.forEach((type, byUuid) -> globalIdMap.ids(type).addAll(byUuid.keySet()));
    return globalIdMap;
  }

  public LocalIdMap getLocalIdMap() {
    LocalIdMap localIdMap = new LocalIdMap();
    localIds.forEach((type, byUuid) -> localIdMap.ids(type).addAll(byUuid.values()));
    return localIdMap;
  }

  public int size() {
    return values.values().stream().mapToInt(Map::size).sum();
  }
}
