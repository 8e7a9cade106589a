package com.torneno.type.external.config;

/**
 * A data store configuration as the repository stores it, with its id and uuid.
 */
public interface PersistedDataStoreConfig extends DataStoreConfig {
  Long getId();

  void setId(Long id);

  String getUuid();
}
