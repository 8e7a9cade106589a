/*
 * Holds one data store configuration: a name, an optional description, the data source key and a
 * list of entities, plus an id and a uuid that the public constructors leave null. The
 * package-private copy constructor takes the name, description, key and id from another
 * configuration and pairs them with the uuid and entity list it is given.
 */
package com.torneno.type.external.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A data store configuration; the repository gives it an id and a uuid when it stores it.
 */
public class PersistedDataStoreConfigImpl implements PersistedDataStoreConfig {
  private Long id;
  private String uuid;
  private final String name;
  private String description;
  private final String dataSourceKey;
  private final List<PersistedEntity> entities;

  public PersistedDataStoreConfigImpl(String name, String dataSourceKey) {
    // Starts with no description and an empty, growable entity list.
    this(name, null, dataSourceKey, new ArrayList<>());
  }

  public PersistedDataStoreConfigImpl(String name, String description, String dataSourceKey,
    List<PersistedEntity> entities) {
    this.name = name;
    this.description = description;
    this.dataSourceKey = dataSourceKey;
    // The list is stored as passed, not copied, so later changes by the caller show through
    // getEntities.
    this.entities = entities;
  }

  PersistedDataStoreConfigImpl(PersistedDataStoreConfig config, String uuid, List<PersistedEntity> entities) {
    this(config.getName(), config.getDescription(), config.getDataSourceKey(), entities);
    this.id = config.getId();
    this.uuid = uuid;
  }

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public String getDataSourceKey() {
    return dataSourceKey;
  }

  @Override
  public List<PersistedEntity> getEntities() {
    return entities;
  }

  @Override
  public PersistedEntity findEntityByName(String name) {
    // Matches names case-sensitively and returns the first match in list order, or null when no
    // entity has that name.
    return entities.stream().filter(e -> e.getName().equals(name)).findFirst().orElse(null);
  }
}
