/*
 * Creates and registers a quick app's data store: one persisted entity per generated CDT, a draft
 * and then a version of the store config, a role map, and one data store entity constant per
 * entity. generateDataStoreEntityConstants runs these steps in order. It writes the constant
 * UUIDs, the main entity's composite UUID and a fresh URL stub into the caller's replacement map,
 * adds the new objects to the application and returns a DataStoreCreationResult. If any step
 * throws, it passes the draft and version IDs it has reached to revert, which drops the store's
 * schema and deletes the config. All steps share the injected repository and service providers.
 */
package com.torneno.object.quickapps.dataStore;

import com.torneno.common.UniqueStringGenerator;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.ix.Type;
import com.torneno.object.quickapps.QuickAppContext;
import com.torneno.object.quickapps.TemplateKeys;
import com.torneno.object.quickapps.cdt.CdtCreationResult;
import com.torneno.object.quickapps.cdt.CdtData;
import com.torneno.object.quickapps.operations.QuickAppUniqueNameUtils;
import com.torneno.record.domain.RecordTypeValidator;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.InvalidApplicationException;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRole;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.external.config.DataStoreConfigNotFoundException;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedDataStoreConfigImpl;
import com.torneno.type.external.config.PersistedDataStoreConfigSecurityResolver;
import com.torneno.type.external.config.PersistedEntity;
import com.torneno.type.external.config.PersistedEntityImpl;
import com.torneno.type.external.teneoimpl.TeneoDataStore;
import com.torneno.type.external.teneoimpl.TeneoDataStoreFactory;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class DataStoreEntityConstantsCreationStep {
  private static final Logger LOG = Logger.getLogger(DataStoreEntityConstantsCreationStep.class);
  /**
   * Supplies the ContentService used to create and read constants and to build the security
   * resolver in revert.
   */
  private final LegacyServiceProvider legacyServiceProvider;
  private final DataStoreConfigRepository repository;
  private final DatatypeModelRepositoryProvider dtmRepoProvider;

  public DataStoreEntityConstantsCreationStep(LegacyServiceProvider legacyServiceProvider, DataStoreConfigRepository repository,
      DatatypeModelRepositoryProvider dtmRepoProvider) {
    this.legacyServiceProvider = legacyServiceProvider;
    this.repository = repository;
    this.dtmRepoProvider = dtmRepoProvider;
  }

  /**
   * Saves the newly generated DSC to the repository, and populates the input replacement map with keys/values for the RB.
   */
  public DataStoreCreationResult generateDataStoreEntityConstants(CdtCreationResult cdtResult, QuickAppContext quickAppContext,
      Application application, Map<String, String> replacementMap) throws Exception {

    // One ContentService serves both the constant creation and the later read-back of the main
    // constant.
    ContentService contentService = legacyServiceProvider.getContentService();

    // The store is named after the record's plural name, with a number added on a clash (see
    // getUniqueDataStoreName).
    String uniqueDataStoreName = getUniqueDataStoreName(quickAppContext.getRecordPluralName());

    List<CdtData> cdtDataList = cdtResult.getCdtData();
    // Entities are named after their datatypes, which is what lets the maps below be keyed by
    // datatype name.
    List<PersistedEntity> entities = constructEntityList(cdtDataList);

    // Both IDs start null so the catch block can tell which steps completed and revert only those.
    Long draftDsConfigId = null;
    Long newDsConfigId = null;
    try {
      // Initialize a data store config, create a draft from it, then
      // merge / create a version -- this is our persisted data store config
      PersistedDataStoreConfig dsConfig = new PersistedDataStoreConfigImpl(uniqueDataStoreName, "", quickAppContext
          .getQuickAppDataSourceKey(), entities);
      // The draft ID is set on dsConfig before createVersion. From here on the returned
      // newDsConfig, not dsConfig, supplies the ID, UUID and created entities.
      draftDsConfigId = repository.createDraft(dsConfig);
      dsConfig.setId(draftDsConfigId);
      PersistedDataStoreConfig newDsConfig = repository.createVersion(dsConfig, true);
      newDsConfigId = newDsConfig.getId();
      // Roles are applied to the versioned config ID before any constant is created.
      setDsRoleMap(quickAppContext, newDsConfigId);

      Map<String, Constant> constantMap = Maps.newHashMap();
      List<PersistedEntity> createdEntities = newDsConfig.getEntities();
      Map<String, PersistedEntity> nameEntityMap = Maps.newHashMap();

      // Create data store entity constants for each entity
      for (PersistedEntity createdEntity : createdEntities) {
        String entityName = createdEntity.getName();
        Constant constant = createDataStoreEntityConstant(newDsConfigId, createdEntity.getUuid(), quickAppContext.getRulesFolderId(),
            quickAppContext.getPrefix(), entityName, contentService);
        constantMap.put(entityName, constant);
        nameEntityMap.put(entityName, createdEntity);
      }

      List<DataStoreEntityData> entityDataList = buildEntityDataList(cdtDataList, constantMap, nameEntityMap);

      // Determine uuids for the two main entity constants
      String mainCdtUuid = constantMap.get(cdtResult.getMainCdtData().getDatatype().getName()).getUuid();
      String changeCdtUuid = constantMap.get(cdtResult.getChangeCdtData().getDatatype().getName()).getUuid();
      replacementMap.put(TemplateKeys.GenericKey.MAIN_CDT_CONSTANT_UUID.getKeyValue(), mainCdtUuid);
      replacementMap.put(TemplateKeys.GenericKey.CHANGE_CDT_CONSTANT_UUID.getKeyValue(), changeCdtUuid);

      // Build the composite uuid of the main entity from the data store uuid and the entity uuid
      String internalUuid = (String) ((Constant) contentService.getVersion(mainCdtUuid, ContentConstants.VERSION_CURRENT)).getValue();
      DataStoreConfigRepository.CompositeId internalId = DataStoreConfigRepository.CompositeId.valueOf(internalUuid);
      DataStoreConfigRepository.CompositeUuid compositeUuid = new DataStoreConfigRepository.CompositeUuid(newDsConfig.getUuid(),
          internalId.entityUuid);
      replacementMap.put(TemplateKeys.GenericKey.MAIN_CDT_COMPOSITE_UUID.getKeyValue(), compositeUuid.toString());
      replacementMap.put(TemplateKeys.GenericKey.RECORD_TYPE_URL_STUB.getKeyValue(), generateQuickAppsUrlStub());

      // Every constant is added as CONTENT and the single store UUID as DATA_STORE.
      String[] constantUuids = constantMap.values().stream().map(Content::getUuid).toArray(String[]::new);
      addObjectsToApplication(application, constantUuids, new String[] { newDsConfig.getUuid() });

      return new DataStoreCreationResult(newDsConfig, entityDataList);
    } catch (Exception e) {
      // revert logs or ignores the failures it catches, so after the cleanup the original
      // exception is the one logged and rethrown.
      if (draftDsConfigId != null) {
        revert(draftDsConfigId);
      }
      if (newDsConfigId != null) {
        revert(newDsConfigId);
      }
      LOG.error("Problem generating data store and/or dse constants!", e);

      throw e;
    }
  }

  /**
   * The group from getQACGroupId becomes the only administrator group and the group from
   * getGroupId a reader group. The repository converts the map to a role set and applies it to the
   * given config ID.
   */
  private void setDsRoleMap(QuickAppContext quickAppContext, Long newDsConfigId) throws DataStoreConfigNotFoundException,
      PrivilegeException {
    ContentRoleMap rm = new ContentRoleMap();
    rm.setAdministratorGroups(new Long[] { quickAppContext.getQACGroupId() });
    rm.addReaderGroups(new Long[] { quickAppContext.getGroupId() });
    Set<ContentRole> roles = repository.toRoleSet(rm);
    repository.setRoleSet(newDsConfigId, roles);
  }

  /**
   * Keeps the order of cdtDataList with one entry per CDT; a CDT whose name is missing from the
   * maps gets a null entity and constant.
   */
  private List<DataStoreEntityData> buildEntityDataList(List<CdtData> cdtDataList, Map<String, Constant> constantMap,
      Map<String, PersistedEntity> nameEntityMap) {
    List<DataStoreEntityData> entityDataList = Lists.newArrayList();
    for (CdtData cdtData : cdtDataList) {
      String name = cdtData.getDatatype().getName();
      PersistedEntity entity = nameEntityMap.get(name);
      Constant constant = constantMap.get(name);
      DataStoreEntityData entityData = new DataStoreEntityData(cdtData, entity, constant);
      entityDataList.add(entityData);
    }
    return entityDataList;
  }

  private void addObjectsToApplication(Application application, String[] contentUuids, String[] dataStoreUuids)
      throws InvalidApplicationException {
    application.addObjectsByType(Type.CONTENT, contentUuids);
    application.addObjectsByType(Type.DATA_STORE, dataStoreUuids);
  }

  // Creates an entity constant whose value is the composite of the data store config id and the entity uuid
  private Constant createDataStoreEntityConstant(Long dataStoreId, String entityUuid, Long ruleFolderId, String prefix, String label,
      ContentService contentService) throws Exception {
    // The composite joins the store's numeric ID, as a string, with the entity UUID; toEntityUuid
    // gives the value stored under the DATA_STORE_ENTITY type.
    DataStoreConfigRepository.CompositeUuid compositeUuid = new DataStoreConfigRepository.CompositeUuid(dataStoreId.toString(),
        entityUuid);
    Constant constant = new Constant();
    constant.setTypedValue(new TypedValue(AppianTypeLong.DATA_STORE_ENTITY, compositeUuid.toEntityUuid()));
    // For example, prefix "QA" and label "Case" give "QA_Case_DSE". The constant returned by
    // createUniquelyNamedContentObject, not the local one, is what callers use for its UUID and
    // name.
    constant.setName(prefix + "_" + label + "_DSE");
    constant.setParent(ruleFolderId);
    Constant dseConstant = (Constant) QuickAppUniqueNameUtils.createUniquelyNamedContentObject(contentService, constant,
        com.torneno.core.expr.portable.Type.CONTENT_CONSTANT);

    return dseConstant;
  }

  /**
   * Draws candidate stubs from UniqueStringGenerator using
   * RecordTypeValidator.uniqueRecordTypeStub and returns the first one that validateUrlStub
   * accepts. A rejection arrives as AppianRuntimeException and only triggers another try, so the
   * loop repeats until a stub passes.
   */
  public static String generateQuickAppsUrlStub() {
    while (true) {
      String urlStub = UniqueStringGenerator.generateUniqueString(RecordTypeValidator.uniqueRecordTypeStub);
      try {
        RecordTypeValidator.validateUrlStub(urlStub);
        return urlStub;
      } catch (AppianRuntimeException e) {
        // stub rejected by the validator; generate another one
      }
    }
  }

  private String getUniqueDataStoreName(String dataStoreName) {
    // Only names that start with the base are collected, since every candidate does. With base
    // "Cases" and existing "Cases" and "Cases1", the loop tries "Cases1" and then returns
    // "Cases2".
    List<PersistedDataStoreConfig> existingDataStores = repository.getAll();
    Set<String> existingDataStoresNames = existingDataStores.stream().filter(ds -> ds.getName().startsWith(dataStoreName)).map(
        (store) -> store.getName()).collect(Collectors.toSet());

    String uniqueDataStoreName = dataStoreName;
    for (int i = 1; existingDataStoresNames.contains(uniqueDataStoreName); i++) {
      LOG.trace("Data Store Name Conflict: \"" + uniqueDataStoreName + "\" already exists!");
      uniqueDataStoreName = dataStoreName + i;
      LOG.trace("Now trying \"" + uniqueDataStoreName + "\"...");
    }

    return uniqueDataStoreName;
  }

  /**
   * Builds one entity per CDT in list order, each named after its datatype and given that
   * datatype's ID.
   */
  private List<PersistedEntity> constructEntityList(List<CdtData> cdtDataList) {
    List<PersistedEntity> entities = Lists.newArrayList();
    for (CdtData data : cdtDataList) {
      Datatype datatype = data.getDatatype();
      entities.add(new PersistedEntityImpl(datatype.getName(), datatype.getId()));
    }
    return entities;
  }

  /**
   * A null ID is rejected with IllegalArgumentException. A missing config means there is nothing
   * to undo, so the method returns quietly. A version or privilege error, or a failure to open the
   * store, is logged and stops the revert. Deletion is still attempted after a failed schema drop,
   * and a config that is already gone is ignored.
   */
  public void revert(Long dataStoreConfigId) throws DataStoreConfigNotFoundException, PrivilegeException {
    Preconditions.checkArgument(dataStoreConfigId != null, "data store config ID cannot be null");
    TeneoDataStoreFactory dsFactory = new TeneoDataStoreFactory(dtmRepoProvider.get());
    TeneoDataStore ds = null;
    PersistedDataStoreConfig dsc = null;
    try {
      dsc = repository.getVersion(dataStoreConfigId, ContentConstants.VERSION_CURRENT);
    } catch (InvalidVersionException | PrivilegeException e) {
      LOG.error("Failed to revert a data store", e);
      return;
    } catch (DataStoreConfigNotFoundException e) {
      return;
    }

    try {
      ds = dsFactory.getTeneoDataStore(dsc, new PersistedDataStoreConfigSecurityResolver(legacyServiceProvider
          .getContentService()));
    } catch (AppianException e) {
      LOG.error("Unable to revert a data store", e);
      return;
    }
    try {
      // The store is closed in finally, so it is released even when dropSchema throws.
      ds.dropSchema();
    } catch (Exception e) {
      LOG.error("Failed to drop the schema for a data store", e);
    } finally {
      ds.close();
    }
    try {
      repository.delete(Arrays.asList(dataStoreConfigId));
    } catch (DataStoreConfigNotFoundException e) {
      // already gone
    } catch (PrivilegeException e) {
      LOG.error("Failed to fully revert a data store", e);
    }
  }
}
