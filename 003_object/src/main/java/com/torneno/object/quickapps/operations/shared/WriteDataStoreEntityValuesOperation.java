/*
 * Writes the choices of lookup fields into their data store entities while keeping existing row
 * ids. For each lookup entry, invoke reads the entity's current rows and saves them. It builds a
 * row list in which the configured choices are active with orders 1 to n and any leftover old rows
 * are inactive. It merges all entities in one call and copies the ids of the active returned rows
 * back onto the configs, matched by order. revert deactivates every row of the touched entities
 * and re-merges the saved rows. The state is held in instance fields between invoke and revert.
 */
package com.torneno.object.quickapps.operations.shared;

import com.torneno.common.EntityData;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.backend.QuickAppFieldConfig;
import com.torneno.object.quickapps.cdt.CdtData;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.suiteapi.common.Credentials;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.external.DataStore;
import com.torneno.type.external.DataStoreFactory;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedDataStoreConfigSecurityResolver;
import com.torneno.type.external.config.PersistedEntity;
import com.torneno.type.external.teneoimpl.TeneoDataStore;
import com.torneno.type.external.teneoimpl.TeneoDataStoreFactory;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.type.refs.DataStoreEntityRef;
import com.torneno.type.refs.DataStoreEntityRefImpl;
import com.torneno.type.value.Facade;
import com.torneno.type.value.TvFacade;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WriteDataStoreEntityValuesOperation implements Operation
{

  private final DatatypeModelRepositoryProvider repositoryProvider;
  private final GroupService groupService;
  private final ContentService contentService;
  private final TypeService typeService;
  /**
   * Value of the active field that marks a row active; it is compared as a Long.
   */
  private static final Long TRUE_VALUE = Long.valueOf(1);
  /**
   * Slot of the id in a row's Object[] value; rows built here are laid out as {id, value, order,
   * active}.
   */
  private static final int ID_POS = 0;
  private static final int ORDER_INDEX_POS = 2;
  private static final int ACTIVE_POS = 3;
  /**
   * First order number: the config at list position i gets order i + 1, and a returned order n
   * maps back to config n - 1.
   */
  private static final int ORDER_INDEX_OFFSET = 1;
  private static final String LOG_LABEL = "QuickAppLookupValueOperation";

  // Temporarily backup this variable such that we can rollback to this value in case of failure
  private OperationContext previousOperationContext;
  private DataStore dataStore;
  /**
   * Query shared by every read of an entity's rows, starting at page 0 with a batch size of -1.
   */
  private final Query defaultQuery = TypedValueQuery.builder().page(0, -1).build();
  /**
   * Rows as they were before the merge, one EntityData per lookup entity; revert writes these
   * back.
   */
  private List<EntityData> previousEntityDataList = Lists.newArrayList();
  private List<PersistedEntity> updatedEntityList = Lists.newArrayList();
  /**
   * Left null until invoke runs; revert treats null as nothing to undo.
   */
  private PersistedDataStoreConfig dsConfig;

  public WriteDataStoreEntityValuesOperation(QuickAppServices services)
  {
    repositoryProvider = services.getDatatypeModelRepositoryProvider();
    groupService = services.getGroupService();
    contentService = services.getContentService();
    typeService = services.getTypeService();
  }

  @Override
  public String getName()
  {
    return "write lookup data store entity values";
  }

  @Override
  public OperationContext invoke(OperationContext inContext) throws Exception
  {
    // revert returns this context unchanged after undoing the writes.
    previousOperationContext = inContext;
    dsConfig = inContext.getDataStoreConfig();
    List<CdtAndLookupRuleContext> cdtAndLookupRuleContextList = inContext.getCdtAndLookupRuleContextList();
    // Obtained before the try, so finally closes it only if it was opened.
    dataStore = obtainDataStore(dsConfig);
    try
    {
      Credentials credentials = groupService.getCachedCredentials();

      List<EntityData> entityDataList = Lists.newArrayList();
      Map<DataStoreEntityRef, List<QuickAppFieldConfig>> entityRefToConfigMap = Maps.newHashMap();


      for (CdtAndLookupRuleContext cdtAndLookupRuleContext : cdtAndLookupRuleContextList)
      {
        // Entries of any other category are neither read nor written.
        if (cdtAndLookupRuleContext.getCdtData().getCategory() == CdtData.Category.LOOKUP)
        {
          PersistedEntity entity = cdtAndLookupRuleContext.getPersistedEntity();
          DataSubset<TypedValue, TypedValue> result = (DataSubset) dataStore.runInTransaction(() -> dataStore.query(entity, defaultQuery, LOG_LABEL, credentials));
          List<TypedValue> currentValues = result.getData();

          EntityData currentEntityData = createEntityData(entity, currentValues);
          // The snapshot is taken before any write, so it holds the pre-merge rows.
          previousEntityDataList.add(currentEntityData);

          List<QuickAppFieldConfig> configs = cdtAndLookupRuleContext.getQuickAppFieldFacade().getConfigs();
          EntityData newEntityData = mergeEntityDataWithNewConfig(entity, currentValues, configs);
          entityDataList.add(newEntityData);

          updatedEntityList.add(entity);
          // The map is keyed by the ref built from the entity's id and uuid; lookups after the
          // merge use the ref on each returned EntityData.
          entityRefToConfigMap.put(newEntityData.getEntity(), configs);
        }
      }

      // Write out to database
      List<EntityData> writeResult = writeChoicesToDataStore(dataStore, entityDataList, credentials);
      for (EntityData entityData : writeResult)
      {
        // Some of values got updated with IDs so store them in the config
        DataStoreEntityRef entityRef = entityData.getEntity();
        List<TypedValue> newValues = entityData.getData();
        List<QuickAppFieldConfig> configs = entityRefToConfigMap.get(entityRef);
        mergeResults(newValues, configs);
      }
    }
    finally
    {
      dataStore.close();
    }

    // Returns an equivalent context; the new lookup keys live on the config objects, which are
    // changed in place.
    return OperationContext.builder(inContext).build();
  }

  /**
   * Example: a returned row with id 42, order 3 and active 1 sets lookup key 42 on configs.get(2).
   * Inactive rows are old leftovers with no config and are skipped.
   */
  private void mergeResults(List<TypedValue> values, List<QuickAppFieldConfig> configs)
  {
    // Each entity is transformed into multiple TVs so get the different pieces from each TV
    for (TypedValue tv : values)
    {
      Facade<TypedValue> facade = TvFacade.create(tv, typeService);
      Long id = (Long) ((TypedValue) facade.valAt("id").wrapped()).getValue();
      Long index = (Long) ((TypedValue) facade.valAt("order").wrapped()).getValue();
      boolean active = Objects.equals((((TypedValue) facade.valAt("active").wrapped()).getValue()),
        TRUE_VALUE);

      // For active entities set lookup key on config
      if (active)
      {
        configs.get(index.intValue() - ORDER_INDEX_OFFSET).setLookupKey(id);
      }
    }
  }



  private EntityData createEntityData(PersistedEntity entity, List<TypedValue> entityValues)
  {
    DataStoreEntityRef entityRef = new DataStoreEntityRefImpl(entity.getId(), entity.getUuid());
    return new EntityData(entityRef, entityValues);
  }

  /**
   * Takes the new configs and combines them with old choices.
   *
   * This code assumes that order starts at 1. The goal is to change the values and active for each row
   * while keeping the ID the same. We do this by looping over the old choices and placing them in a map,
   * all marked inactive. We then pull out the ones referenced in the new configs and write out the new
   * values to the same ID with an update DS merge.
   */
  private EntityData mergeEntityDataWithNewConfig(PersistedEntity entity, List<TypedValue> oldChoices, List<QuickAppFieldConfig> configs)
  {
    List<TypedValue> entityValues = mergeTypedValueListForEntity(entity.getTypeRef().getId(), oldChoices, configs);
    return createEntityData(entity, entityValues);
  }

  /**
   * Example: old rows id 5 and id 7 with configs [A with key 7, B with no key] give {7, A, 1,
   * true}, {null, B, 2, true}, then {5, old value, old order, false}. Leftover rows keep their old
   * order and come in HashMap order.
   */
  private List<TypedValue> mergeTypedValueListForEntity(Long type, List<TypedValue> oldChoices, List<QuickAppFieldConfig> configs)
  {
    List<TypedValue> entityValues = Lists.newArrayList();
    if (oldChoices == null || oldChoices.size() == 0)
    {
      // No existing choices so only need the new configs
      return getValuesForEntity(type, configs);
    }
    Map<Long, TypedValue> valueMapsById = Maps.newHashMap();
    // Build up a map of existing choices
    for (TypedValue tv : oldChoices)
    {
      Facade<TypedValue> facade = TvFacade.create(tv, typeService);
      // The map key is read straight from the raw array, while the rebuilt row reads its fields
      // through the facade by name.
      Object[] oldValue = (Object[])tv.getValue();
      Long id = (Long) oldValue[ID_POS];
      Object[] value = {((TypedValue)facade.valAt("id").wrapped()).getValue(),
        ((TypedValue)facade.valAt("value").wrapped()).getValue(),
        ((TypedValue)facade.valAt("order").wrapped()).getValue(),
        false};
      valueMapsById.put(id, new TypedValue(type, value));
    }

    int orderIndex = ORDER_INDEX_OFFSET;
    for (QuickAppFieldConfig config : configs)
    {
      Long id = config.getLookupKey();
      // The post-increment gives the first config order 1.
      Object[] value = {config.getLookupKey(), config.getData(), orderIndex++, true};
      entityValues.add(new TypedValue(type, value));
      // A config with no key is a new choice; its null id leaves the new row to the merge, and no
      // old row is claimed.
      if (id != null)
      {
        valueMapsById.remove(id);
      }
    }
    // Move any items not in the new config to the end
    entityValues.addAll(valueMapsById.values());
    return entityValues;
  }

  /**
   * Simple method that takes the config data and generates the proper values for the CDT instance
   */
  private List<TypedValue> getValuesForEntity(Long type, List<QuickAppFieldConfig> configs)
  {
    // Used when the entity has no rows yet: every config becomes an active row with a null id and
    // orders 1, 2, 3 and so on.
    List<TypedValue> entityValues = Lists.newArrayList();
    int orderIndex = ORDER_INDEX_OFFSET;
    for (QuickAppFieldConfig config : configs)
    {
      Object[] value = {null, config.getData(), orderIndex++, true};
      entityValues.add(new TypedValue(type, value));
    }
    return entityValues;
  }

  private List<EntityData> writeChoicesToDataStore(DataStore ds, List<EntityData> entityData, Credentials credentials)
      throws Exception
  {
    // The returned rows are read by invoke to pick up the ids the store assigned.
    return ds.merge(entityData, credentials);
  }

  private DataStore obtainDataStore(PersistedDataStoreConfig config) throws Exception
  {
    // A new factory is built on each call from the current repository.
    DataStoreFactory dsFactory = new TeneoDataStoreFactory(repositoryProvider.get());
    return dsFactory.getDataStore(config, new PersistedDataStoreConfigSecurityResolver(contentService));
  }


  @Override
  public OperationContext revert(OperationContext inContext) throws Exception
  {
    // A null dsConfig means invoke never got as far as reading the config, so no rows were
    // written.
    if (previousEntityDataList == null || updatedEntityList == null || dsConfig == null)
    {
      return OperationContext.builder(inContext).build();
    }
    TeneoDataStoreFactory dsFactory = new TeneoDataStoreFactory(repositoryProvider.get());
    TeneoDataStore ds = null;
    try
    {
      // If the data store cannot be obtained with the caught exception type, the rows are left as
      // they are and the saved context is returned so the rest of the rollback can go on; other
      // exceptions propagate.
      ds = dsFactory.getTeneoDataStore(dsConfig, new PersistedDataStoreConfigSecurityResolver(contentService));
    }
    catch (AppianException e)
    {
      // The data store could not be obtained, so return back to allow the rollback to continue
      return previousOperationContext;
    }
    try
    {
      Credentials credentials = groupService.getCachedCredentials();
      // Deactivating first also turns off rows the merge created, which are not in the snapshot;
      // the snapshot write then restores the original rows with their old values and active flags.
      deactivateAllOptions(ds, credentials);
      // Skipped when invoke found no lookup entries.
      if (previousEntityDataList.size() > 0)
      {
        writeChoicesToDataStore(ds, previousEntityDataList, credentials);
      }
    }
    finally
    {
      ds.close();
    }

    return previousOperationContext;
  }

  /**
   * Re-reads each touched entity, so rows added by invoke are included, and merges all of them
   * with active set to false in one call.
   */
  private void deactivateAllOptions(DataStore dataStore, Credentials credentials) throws Exception
  {
    List<EntityData> deactiveEntityDataList = Lists.newArrayListWithCapacity(updatedEntityList.size());
    for (PersistedEntity entity : updatedEntityList)
    {
      DataSubset<TypedValue, TypedValue> result = (DataSubset) dataStore.runInTransaction(() -> dataStore.query(entity, defaultQuery, LOG_LABEL, credentials));
      List<TypedValue> currentValues = result.getData();
      List<TypedValue> deactiveValues = getDeactivatedValues(currentValues);
      EntityData entityData = createEntityData(entity, deactiveValues);
      deactiveEntityDataList.add(entityData);
    }
    writeChoicesToDataStore(dataStore, deactiveEntityDataList, credentials);
  }

  private List<TypedValue> getDeactivatedValues(List<TypedValue> currentValues)
  {
    // A null or empty read is passed through unchanged, so that entity is merged with no rows.
    if (currentValues == null || currentValues.size() == 0)
    {
      return currentValues;
    }
    List<TypedValue> deactiveValues = Lists.newArrayListWithCapacity(currentValues.size());

    for (TypedValue tv : currentValues)
    {
      Facade<TypedValue> facade = TvFacade.create(tv, typeService);
      // Each row keeps its own instance type here, whereas the invoke path uses the type id of the
      // entity's type ref.
      Long type = tv.getInstanceType();
      Object[] deactiveValue = {((TypedValue)facade.valAt("id").wrapped()).getValue(),
        ((TypedValue)facade.valAt("value").wrapped()).getValue(),
        ((TypedValue)facade.valAt("order").wrapped()).getValue(),
        false};
      deactiveValues.add(new TypedValue(type, deactiveValue));
    }

    return deactiveValues;
  }
}
