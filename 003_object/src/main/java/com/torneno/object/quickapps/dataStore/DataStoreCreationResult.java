/*
 * Pairs the versioned data store config built by DataStoreEntityConstantsCreationStep with one
 * DataStoreEntityData per CDT. DataStoreEntityWriteValuesStep later reads both to open the store
 * and find its lookup entities, and the list is stored as passed.
 */
package com.torneno.object.quickapps.dataStore;

import com.torneno.type.external.config.PersistedDataStoreConfig;

import java.util.List;

public class DataStoreCreationResult {

  private final PersistedDataStoreConfig dataStoreConfig;
  private final List<DataStoreEntityData> entityDataList;

  /**
   * Value object representing the results of Data Store Configuration creation.
   */
  public DataStoreCreationResult(PersistedDataStoreConfig dataStoreConfig, List<DataStoreEntityData> entityDataList) {
    this.dataStoreConfig = dataStoreConfig;
    this.entityDataList = entityDataList;
  }

  public PersistedDataStoreConfig getDataStoreConfig() {
    return dataStoreConfig;
  }

  public List<DataStoreEntityData> getEntityDataList() {
    return entityDataList;
  }
}
