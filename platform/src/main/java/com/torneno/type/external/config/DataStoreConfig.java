package com.torneno.type.external.config;

import java.util.List;

/**
 * A data store's configuration: its name, description, data source and entities.
 */
public interface DataStoreConfig {
  String getName();

  String getDescription();

  void setDescription(String description);

  String getDataSourceKey();

  List<PersistedEntity> getEntities();

  /**
   * The entity with this name, or null.
   */
  PersistedEntity findEntityByName(String name);
}
