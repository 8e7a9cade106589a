/*
 * Creates a data store with one entity for each datatype in the incoming rule contexts, publishes
 * it, sets its roles and creates a data-store-entity constant for each entity in the rules folder.
 * invoke saves a draft config under a unique name based on the record plural name, publishes a
 * version, creates the constants, attaches entity and constant to each rule context, and adds the
 * constants and data store to the application. The returned context adds the main and change
 * constant UUIDs, a composite UUID of the data store and the main entity, and a record type URL
 * stub. Progress is kept in fields so revert, which invoke calls on any exception, deletes
 * whatever was made.
 */
package com.torneno.object.quickapps.operations.shared;

import com.torneno.common.UniqueStringGenerator;
import com.torneno.core.expr.portable.Type;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.object.quickapps.QuickAppDeleter;
import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.TemplateKeys;
import com.torneno.object.quickapps.cdt.CdtContext;
import com.torneno.object.quickapps.cdt.CdtData;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.object.quickapps.operations.QuickAppUniqueNameUtils;
import com.torneno.record.domain.RecordTypeValidator;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.InvalidApplicationException;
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
import com.torneno.type.external.config.PersistedEntity;
import com.torneno.type.external.config.PersistedEntityImpl;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class CreateDataStoreAndEntityConstantOperation implements Operation {
  private static final Logger LOG = Logger.getLogger(CreateDataStoreAndEntityConstantOperation.class);
  /**
   * Matches any character that is not a letter, digit, whitespace or underscore; each match
   * becomes an underscore in constant names.
   */
  private static final String VALID_CONSTANT_CHARACTERS = "[^A-Za-z0-9\\s_]";
  private final ContentService contentService;
  private final DataStoreConfigRepository repository;
  private final DatatypeModelRepositoryProvider dtmRepoProvider;
  private final QuickAppDeleter quickAppDeleter;
  private List<CdtAndLookupRuleContext> previousCdtAndLookupRuleContextList;
  private OperationContext previousOperationContext = null;
  /**
   * Set once the draft is saved; revert deletes through it only when no version was published.
   */
  private Long draftDsConfigId = null;
  /**
   * Id of the published version; revert prefers it to the draft id.
   */
  private Long newDsConfigId = null;
  /**
   * Kept up to date as each constant is created, so revert can remove and delete them after a
   * partial failure.
   */
  private String[] constantUuids;
  private String[] dataStoreUuids;
  /**
   * Captured in invoke; chooses how the URL stub is found and is passed to the deleter on revert.
   */
  private boolean isCreateContext;

  public CreateDataStoreAndEntityConstantOperation(final QuickAppServices services) {
    this.contentService = services.getContentService();
    this.repository = services.getDataStoreConfigRepositoy();
    this.dtmRepoProvider = services.getDatatypeModelRepositoryProvider();
    this.quickAppDeleter = services.getQuickAppDeleter();
  }

  @Override
  public String getName() {
    return "create data store and entity constants";
  }

  /**
   * The DTO's data source wins; the context's key is used when the DTO's value is null or empty.
   */
  private String getDataSourceKey(OperationContext operationContext) {
    String dataSourceKey = operationContext.getQuickAppDto().getDataSource();
    if (Strings.isNullOrEmpty(dataSourceKey)) {
      dataSourceKey = operationContext.getQuickAppDataSourceKey();
    }
    return dataSourceKey;
  }

  @Override
  public OperationContext invoke(OperationContext operationContext) throws Exception {
    previousOperationContext = operationContext;
    this.isCreateContext = operationContext.isCreateContext();
    try {
      CdtContext cdtContext = CdtContextFacade.build(operationContext);

      // Made unique against every existing data store before the draft is saved.
      String uniqueDataStoreName = getUniqueDataStoreName(cdtContext.getRecordPluralName(), repository);

      this.previousCdtAndLookupRuleContextList = operationContext.getCdtAndLookupRuleContextList();

      // One entity per rule context, named after its datatype and tied to the datatype id, in list
      // order.
      List<PersistedEntity> entities = constructEntityList(previousCdtAndLookupRuleContextList);

      PersistedDataStoreConfig dsConfig = new PersistedDataStoreConfigImpl(uniqueDataStoreName, "", getDataSourceKey(operationContext), entities);

      this.draftDsConfigId = repository.createDraft(dsConfig);

      // The draft id must be on the config before a version is created from it.
      dsConfig.setId(draftDsConfigId);
      PersistedDataStoreConfig newDsConfig = repository.createVersion(dsConfig, true);
      newDsConfigId = newDsConfig.getId();
      // Roles are set on the published version, not on the draft.
      setDsRoleMap(operationContext, newDsConfigId);

      Map<String, Constant> constantMap = Maps.newHashMap();
      List<PersistedEntity> createdEntities = newDsConfig.getEntities();
      Map<String, PersistedEntity> nameEntityMap = Maps.newHashMap();
      for (PersistedEntity createdEntity : createdEntities) {
        String entityName = createdEntity.getName();
        // Constants are keyed by entity name, which is the datatype name, so later lookups use
        // datatype names.
        Constant constant = createDataStoreEntityConstant(operationContext, newDsConfigId, createdEntity.getUuid(),
            operationContext.getRulesFolderId(), cdtContext.getPrefix(), entityName, contentService);
        constantMap.put(entityName, constant);
        // Recorded as each constant is created, so a failure later still lets revert remove and
        // delete the constants.
        constantUuids = constantMap.values().stream().map(Content::getUuid).toArray(String[]::new);
        nameEntityMap.put(entityName, createdEntity);
      }
      List<CdtAndLookupRuleContext> newCdtAndLookupRuleContextList =
          addEntityDataToContextList(this.previousCdtAndLookupRuleContextList, constantMap, nameEntityMap);

      // The main and change datatypes' names find their constants among the ones just created.
      String mainCdtUuid = constantMap.get(operationContext.getMainCdtData().getDatatype().getName()).getUuid();
      String changeCdtUuid = constantMap.get(operationContext.getChangeCdtData().getDatatype().getName()).getUuid();

      // Get the entity UUID stored in the main CDT's constant
      // and compose a new DataStoreConfigRepository#CompositeUuid with it and the new datastore
      String internalUuid = (String) ((Constant) contentService.getVersion(mainCdtUuid, ContentConstants.VERSION_CURRENT)).getValue();
      DataStoreConfigRepository.CompositeId internalId = DataStoreConfigRepository.CompositeId.valueOf(internalUuid);
      DataStoreConfigRepository.CompositeUuid compositeUuid = new DataStoreConfigRepository.CompositeUuid(newDsConfig.getUuid(), internalId.entityUuid);

      // Set only after every constant exists, so revert removes the data store from the
      // application only once invoke got this far.
      dataStoreUuids = new String[]{newDsConfig.getUuid()};

      addObjectsToApplication(operationContext.getApplication(), constantUuids, dataStoreUuids);

      String urlStub = getRecordTypeUrlStub(operationContext);

      return OperationContext.builder(operationContext)
          .cdtAndLookupRuleList(newCdtAndLookupRuleContextList)
          .dataStoreConfig(newDsConfig)
          .templateValue(TemplateKeys.GenericKey.MAIN_CDT_CONSTANT_UUID, mainCdtUuid)
          .templateValue(TemplateKeys.GenericKey.CHANGE_CDT_CONSTANT_UUID, changeCdtUuid)
          .templateValue(TemplateKeys.GenericKey.MAIN_CDT_COMPOSITE_UUID, compositeUuid.toString())
          .templateValue(TemplateKeys.GenericKey.RECORD_TYPE_URL_STUB, urlStub)
          .build();
    } catch (Exception e) {
      revert(operationContext);
      throw e;
    }
  }

  /**
   * A create context gets a freshly generated unique stub; otherwise the stub already in the
   * template values is reused, which is null if absent.
   */
  private String getRecordTypeUrlStub(OperationContext operationContext) {
    if (isCreateContext) {
      return UniqueStringGenerator.generateUniqueString(RecordTypeValidator.uniqueRecordTypeStub);
    } else {
      return (String) operationContext.getTemplateValues().get(TemplateKeys.GenericKey.RECORD_TYPE_URL_STUB.getKeyValue());
    }
  }

  /*
    Auto-adds serial numbers to the end of name if it's already taken
   */
  @VisibleForTesting
  static String getUniqueDataStoreName(String dataStoreName, DataStoreConfigRepository repository) {
    // Comparison is case-insensitive on the trimmed name; only existing names starting with it are
    // kept, since no others can clash. With "Orders" and existing "orders" and "ORDERS1", it tries
    // "Orders1", then returns "Orders2".
    final String trimmedDataStoreName = dataStoreName.trim();
    List<PersistedDataStoreConfig> existingDataStores = repository.getAll();
    final String lowerCaseDataStoreName = trimmedDataStoreName.toLowerCase();
    final Set<String> existingDataStoresNames = existingDataStores.stream()
        .map(PersistedDataStoreConfig::getName)
        .map(String::toLowerCase)
        .filter(s -> s.startsWith(lowerCaseDataStoreName))
        .collect(Collectors.toSet());
    String uniqueDataStoreName = trimmedDataStoreName;
    int i = 1;
    while (existingDataStoresNames.contains(uniqueDataStoreName.toLowerCase())) {
      LOG.trace("Data Store Name Conflict: \"" + uniqueDataStoreName + "\" already exists!");
      uniqueDataStoreName = trimmedDataStoreName + i;
      LOG.trace("Now trying \"" + uniqueDataStoreName + "\"...");
      i++;
    }
    return uniqueDataStoreName;
  }

  /**
   * A UUID already in the template values is reused; otherwise a random UUID gets the suffix, e.g.
   * "..._MAINDSECONSTANT".
   */
  private String getUuid(Map<String, String> templateValues, String key, String suffix) {
    return templateValues.containsKey(key) ? templateValues.get(key) : UUID.randomUUID() + suffix;
  }

  private Constant createDataStoreEntityConstant(OperationContext context, Long dataStoreId, String entityUuid,
      Long ruleFolderId, String prefix, String label, ContentService contentService) throws Exception {
    // The constant's value pairs the data store id, as a string, with the entity UUID, typed as a
    // data store entity.
    DataStoreConfigRepository.CompositeUuid compositeUuid = new DataStoreConfigRepository.CompositeUuid(
        dataStoreId.toString(), entityUuid);
    Constant constant = new Constant();
    constant.setTypedValue(
        new TypedValue(AppianTypeLong.DATA_STORE_ENTITY, compositeUuid.toEntityUuid()));
    // Whitespace survives the replacement: prefix "APP" with label "Order-Item" gives
    // "APP_Order_Item_DSE", while "Order Item" gives "APP_Order Item_DSE".
    String name = prefix + "_" + label.replaceAll(VALID_CONSTANT_CHARACTERS, "_") + "_DSE";
    constant.setName(name);
    // Only the main and change constants get a UUID chosen here; the constants for lookup
    // datatypes leave it unset.
    if (label.equals(context.getMainCdtData().getDatatype().getName())) {
      String uuid = getUuid(context.getTemplateValues(), TemplateKeys.GenericKey.MAIN_CDT_CONSTANT_UUID
          .getKeyValue(), "_MAINDSECONSTANT");
      constant.setUuid(uuid);
    } else if (label.equals(context.getChangeCdtData().getDatatype().getName())) {
      String uuid = getUuid(context.getTemplateValues(), TemplateKeys.GenericKey.CHANGE_CDT_CONSTANT_UUID
          .getKeyValue(), "_CHANGEDSECONSTANT");
      constant.setUuid(uuid);
    }
    constant.setParent(ruleFolderId);
    constant.setSecurity(14);

    // The helper creates the content under a unique name; its returned object, not the local one,
    // carries the stored UUID.
    Constant dseConstant = (Constant) QuickAppUniqueNameUtils.createUniquelyNamedContentObject(contentService,
        constant, Type.CONTENT_CONSTANT);

    return dseConstant;
  }

  private void addObjectsToApplication(Application application, String[] contentUuids, String[] dataStoreUuids)
      throws InvalidApplicationException {
    application.addObjectsByType(com.torneno.ix.Type.CONTENT, contentUuids);
    application.addObjectsByType(com.torneno.ix.Type.DATA_STORE, dataStoreUuids);
  }

  private void setDsRoleMap(OperationContext operationContext, Long newDsConfigId)
      throws DataStoreConfigNotFoundException, PrivilegeException, UnresolvedException {
    ContentRoleMap rm = new ContentRoleMap();
    // Administrators group becomes the data store's administrators and the collaborators group its
    // readers.
    rm.setAdministratorGroups(new Long[]{operationContext.getAdministratorsGroupId()});
    rm.addReaderGroups(new Long[]{operationContext.getCollaboratorsGroupId()});
    Set<ContentRole> roles = repository.toRoleSet(rm);

    repository.setRoleSet(newDsConfigId, roles);
  }

  private List<CdtAndLookupRuleContext> addEntityDataToContextList(List<CdtAndLookupRuleContext> cdtAndLookupRuleContextList,
      Map<String, Constant> constantMap, Map<String, PersistedEntity> nameEntityMap) {

    // Builds a new context from each incoming one in the same order, adding the entity and
    // constant found under its datatype name.
    List<CdtAndLookupRuleContext> newCdtAndLookupRuleContextList = Lists.newArrayList();
    for (CdtAndLookupRuleContext context : cdtAndLookupRuleContextList) {
      CdtData cdtData = context.getCdtData();
      String name = cdtData.getDatatype().getName();
      PersistedEntity entity = nameEntityMap.get(name);
      Constant constant = constantMap.get(name);
      CdtAndLookupRuleContext newContext = CdtAndLookupRuleContext.builder(context)
          .entity(entity)
          .entityConstant(constant)
          .build();
      newCdtAndLookupRuleContextList.add(newContext);
    }
    return newCdtAndLookupRuleContextList;
  }

  private List<PersistedEntity> constructEntityList(List<CdtAndLookupRuleContext> cdtAndLookupRuleContextList) {
    List<PersistedEntity> entities = Lists.newArrayList();
    for (CdtAndLookupRuleContext context : cdtAndLookupRuleContextList) {
      CdtData cdtData = context.getCdtData();
      Datatype datatype = cdtData.getDatatype();
      entities.add(new PersistedEntityImpl(datatype.getName(), datatype.getId()));
    }
    return entities;
  }

  @VisibleForTesting
  protected Long getDraftDsConfigId() {
    return this.draftDsConfigId;
  }

  @Override
  public OperationContext revert(OperationContext operationContext) throws Exception {
    // Undo order: unregister the data store, delete it, then unregister and delete the constants.
    if (dataStoreUuids != null && dataStoreUuids.length > 0) {
      operationContext.getApplication().removeObjectsByType(com.torneno.ix.Type.DATA_STORE, dataStoreUuids);
    }
    if (newDsConfigId != null) {
      // Deleting the published version is tried first; the draft is deleted only when publishing
      // never happened.
      revertDataStoreConfigId(newDsConfigId);
    } else if (draftDsConfigId != null) {
      revertDataStoreConfigId(draftDsConfigId);
    }
    if (constantUuids != null && constantUuids.length > 0) {
      operationContext.getApplication().removeObjectsByType(com.torneno.ix.Type.CONTENT, constantUuids);
      quickAppDeleter.deleteContent(Sets.newHashSet(Arrays.asList(constantUuids)));
    }
    return previousOperationContext;
  }

  /**
   * Loads the current version before deleting; a missing config is taken as already deleted, other
   * load failures are logged, and nothing is deleted unless the load succeeded.
   */
  private void revertDataStoreConfigId(Long id) {
    PersistedDataStoreConfig dsc = null;
    try {
      dsc = repository.getVersion(id, ContentConstants.VERSION_CURRENT);
    } catch (InvalidVersionException | PrivilegeException e) {
      LOG.error("Failed to revert a data store", e);
    } catch (DataStoreConfigNotFoundException e) {
      LOG.trace("Can't delete datastore - already deleted");
    }
    if (dsc != null) {
      quickAppDeleter.deleteDataStoreWithDataStoreConfig(dsc,isCreateContext);
    }
  }
}
