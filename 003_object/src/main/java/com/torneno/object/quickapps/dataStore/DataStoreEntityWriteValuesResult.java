package com.torneno.object.quickapps.dataStore;

import com.torneno.common.EntityData;
import com.torneno.object.quickapps.backend.QuickAppFieldConfig;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * Holds the entity data returned by the data store merge and each lookup entity's field configs,
 * keyed by entity uuid.
 */
public class DataStoreEntityWriteValuesResult {

  private final List<EntityData> writtenEntityData;
  private final Map<String, List<QuickAppFieldConfig>> entityUuidsToConfigs;

  /**
   * Value object containing data written in DataStoreEntityWriteValuesStep. Contains writeEntityValues result, and a Map of entity UUID to field
   * wrappers for the given entity data.
   */
  public DataStoreEntityWriteValuesResult(List<EntityData> writtenEntityData, Map<String, List<QuickAppFieldConfig>> entityUuidsToConfigs) {
    this.writtenEntityData = writtenEntityData;
    this.entityUuidsToConfigs = entityUuidsToConfigs;
  }

  public List<EntityData> getEntityData() {
    return writtenEntityData;
  }

  @VisibleForTesting
  Map<String, List<QuickAppFieldConfig>> getEntityUuidsToConfigs() {
    // Returns a new immutable copy on each call, so callers cannot change the stored map. copyOf
    // throws on null keys or values.
    return ImmutableMap.copyOf(entityUuidsToConfigs);
  }
}
