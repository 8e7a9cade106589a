/*
 * Seeds the lookup entities of a newly created data store with their choice values.
 * writeEntityValues keeps only entities whose CDT category is LOOKUP and turns each entity's field
 * configs into rows of typed values. It merges all rows into the store in one call and returns the
 * merged data with a map from entity UUID to the configs used. Each call opens and closes its own
 * store.
 */
package com.torneno.object.quickapps.dataStore;

import com.torneno.common.EntityData;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.object.quickapps.backend.QuickAppFieldConfig;
import com.torneno.object.quickapps.cdt.CdtData;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.external.DataStore;
import com.torneno.type.external.DataStoreFactory;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedDataStoreConfigSecurityResolver;
import com.torneno.type.external.config.PersistedEntity;
import com.torneno.type.external.teneoimpl.TeneoDataStoreFactory;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.type.refs.DataStoreEntityRef;
import com.torneno.type.refs.DataStoreEntityRefImpl;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class DataStoreEntityWriteValuesStep {

  private final LegacyServiceProvider legacyServiceProvider;
  private final DatatypeModelRepositoryProvider repositoryProvider;

  public DataStoreEntityWriteValuesStep(LegacyServiceProvider legacyServiceProvider, DatatypeModelRepositoryProvider repositoryProvider) {
    this.legacyServiceProvider = legacyServiceProvider;
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * Writes the entity values given in the input QuickAppFieldConfigs of the lookup entities.
   */
  public DataStoreEntityWriteValuesResult writeEntityValues(DataStoreCreationResult dataStoreResult) throws Exception {
    PersistedDataStoreConfig config = dataStoreResult.getDataStoreConfig();
    List<DataStoreEntityData> dataStoreEntityDataList = dataStoreResult.getEntityDataList();

    List<EntityData> entityDataList = Lists.newArrayList();
    Map<String, List<QuickAppFieldConfig>> entityUuidsToFieldConfigs = Maps.newHashMap();

    // Entities of other categories are skipped; if none are lookups, merge still receives an empty
    // list.
    for (DataStoreEntityData dataStoreEntityData : dataStoreEntityDataList) {
      if (dataStoreEntityData.getDatatypeCategory() == CdtData.Category.LOOKUP) {
        // If two entries share an entity UUID, the later configs replace the earlier ones in the
        // map while both sets of rows stay in the list.
        PersistedEntity entity = dataStoreEntityData.getEntity();
        List<QuickAppFieldConfig> configs = dataStoreEntityData.getFieldConfigs();
        EntityData entityData = getEntityData(entity, configs);
        entityDataList.add(entityData);
        // add the entity uuid to the map
        entityUuidsToFieldConfigs.put(entity.getUuid(), configs);
      }
    }

    // write the values
    List<EntityData> writtenEntityData = writeChoicesToDataStore(config, entityDataList);

    return new DataStoreEntityWriteValuesResult(writtenEntityData, entityUuidsToFieldConfigs);
  }

  /**
   * Gets the entity data containing the field config values and entity type ID.
   */
  private EntityData getEntityData(PersistedEntity entity, List<QuickAppFieldConfig> configs) {
    // The ref pairs the entity's ID and UUID to name the merge target, and every row is typed with
    // the datatype ID from the entity's type ref.
    DataStoreEntityRef entityRef = new DataStoreEntityRefImpl(entity.getId(), entity.getUuid());
    List<TypedValue> entityValues = getValuesForEntity(entity.getTypeRef().getId(), configs);
    return new EntityData(entityRef, entityValues);
  }

  /**
   * Gets the entity values (To be written to the entity) given the entity type id and list of configs. Ordering of the entity values indicate
   * which field the value is associated with.
   */
  private List<TypedValue> getValuesForEntity(Long type, List<QuickAppFieldConfig> configs) {
    List<TypedValue> entityValues = Lists.newArrayList();
    // The order starts at 1 and rises once per config, so three configs get 1, 2 and 3 in list
    // order.
    int orderIndex = 1;
    // each row: no id, the config data, its 1-based order and true
    for (QuickAppFieldConfig config : configs) {
      Object[] value = new Object[] { null, config.getData(), orderIndex++, true };
      entityValues.add(new TypedValue(type, value));
    }
    return entityValues;
  }

  private List<EntityData> writeChoicesToDataStore(PersistedDataStoreConfig config, List<EntityData> entityData) throws Exception {

    DataStoreFactory dsFactory = new TeneoDataStoreFactory(repositoryProvider.get());
    GroupService gs = legacyServiceProvider.getGroupService();
    ContentService cs = legacyServiceProvider.getContentService();

    // The store is built from the versioned config with a security resolver over the content
    // service. merge runs with the group service's cached credentials, and the store is closed in
    // finally even if merge throws.
    DataStore ds = dsFactory.getDataStore(config, new PersistedDataStoreConfigSecurityResolver(cs));
    try {
      return ds.merge(entityData, gs.getCachedCredentials());
    } finally {
      ds.close();
    }

  }

}
