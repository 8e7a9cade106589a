/*
 * Implements the "aos_import" reaction, which imports a package document and returns a dictionary
 * describing the result. A properties document and a secondary package document can optionally be
 * supplied as well. activate builds an import operation, runs it through a helper that suspends
 * the current transaction, and records the activity. It then gathers the ids of imported objects
 * together with the ids of failed objects that already exist on the system. An import failure
 * returns an error dictionary instead. After a success, metrics are recorded under a prefix chosen
 * by the audit location, and any failure while recording them is only logged. commit and rollback
 * do nothing.
 */
package com.torneno.object.action;

import com.torneno.applications.ImportDetailsWithErrorsAndIdMap;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.util.FluentDictionary;
import com.torneno.ix.CoreTypeIxTypeMapping;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.ImportFacadeException;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.activity.IxActivityInfoBuilder;
import com.torneno.ix.activity.IxActivityService;
import com.torneno.ix.diagnostics.PackageObjectDiagnostic;
import com.torneno.ix.diagnostics.PackageObjectIdentifier;
import com.torneno.rdbms.datasource.TransactionManagerHelper;
import com.torneno.record.domain.RecordType;
import com.torneno.security.changelog.AuditLocation;
import com.torneno.security.changelog.AuditLogLocationService;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.uicontainer.UiContainer;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ImportReaction implements ReactionFunction {

  private static final Logger LOG = Logger.getLogger(ImportReaction.class);
  private final LegacyServiceProvider legacyServiceProvider;
  private final ServiceContextProvider serviceContextProvider;
  private final CoreTypeIxTypeMapping coreTypeIxTypeMapping;
  private final ImportFacade importFacade;
  private final IxActivityService ixActivityService;
  private final ExtendedDataTypeProvider extendedDataProvider;

  public ImportReaction(
      LegacyServiceProvider legacyServiceProvider,
      ServiceContextProvider serviceContextProvider,
      CoreTypeIxTypeMapping coreTypeIxTypeMapping,
      ImportFacade importFacade,
      IxActivityService ixActivityService,
      ExtendedDataTypeProvider extendedDataProvider) {
    this.legacyServiceProvider = legacyServiceProvider;
    this.serviceContextProvider = serviceContextProvider;
    this.coreTypeIxTypeMapping = coreTypeIxTypeMapping;
    this.importFacade = importFacade;
    this.ixActivityService = ixActivityService;
    this.extendedDataProvider = extendedDataProvider;
  }

  @Override
  public String getKey() {
    return "aos_import";
  }

  @Override
  public Value activate(Value[] args) {
    long startTime = System.nanoTime();
    // The package doc id at position 0 is always read. Positions 1 and 2 go through
    // getOptionalDocId, so an absent or null argument there becomes null.
    ParameterCountException.checkBackwardsCompatible(args, 1, 3);
    Long packageDocId = args[0].longValue();
    ContentService contentService = legacyServiceProvider.getContentService();
    ServiceContext serviceContext = serviceContextProvider.get();
    Locale locale = serviceContext.getLocale();
    Long propertiesDocId = getOptionalDocId(args, 1);
    Long secondaryPackageDocId = getOptionalDocId(args, 2);
    ImportDetailsWithErrorsAndIdMap importDetails = null;
    try {
      // Each optional document is set only when its id is non-null, and the setter's return is
      // kept as the operation to run.
      ImportFacade.ImportOperation importOperation = importFacade.importOperation().setPackageDoc(packageDocId);
      if (propertiesDocId != null) {
        importOperation = importOperation.setPropertiesDoc(propertiesDocId);
      }
      if (secondaryPackageDocId != null) {
        importOperation = importOperation.setSecondaryPackageDoc(secondaryPackageDocId);
      }
      // importDetails stays null only when the import throws, and that path returns before
      // importDetails is used.
      importDetails = suspendCurrentTransactionAndExecuteImportOperation(importOperation);
    } catch (ImportFacadeException e) {
      // The exception may not carry a package doc. The debug log with the doc details is written
      // only when one is present, and the error dictionary is returned either way.
      Document packageDoc = e.getPackageDoc();

      if (packageDoc != null) {
        LOG.debug(getImportErrorMessage(e.getPackageDoc()), e);
      }
      return returnError(e, locale);
    }

    // Activity is recorded only for an import that completed without throwing.
    ixActivityService.recordActivity(IxActivityInfoBuilder.build(importDetails, extendedDataProvider, serviceContext));

    // idList holds the imported object ids first, followed by the ids of failed objects that have
    // a destination id. Each id is a Variant, so ids of different types fit in one list.
    List<Variant> ids = getImportedObjectIds(importDetails.getLocalIdMap(), contentService);
    ids.addAll(getFailedObjectsOnSystemIds(importDetails));

    Value applicationName = Type.STRING.valueOf(importDetails.getApplicationName());
    Value secondaryPackageName = Type.STRING.valueOf(importDetails.getSecondaryPackageName());
    Value parametersFileName = Type.STRING.valueOf(importDetails.getParametersFilename());

    Value numExpected = Type.INTEGER.valueOf(importDetails.getNumExpected());
    Value numFailed = Type.INTEGER.valueOf(importDetails.getNumFailed());
    Value numImported = Type.INTEGER.valueOf(importDetails.getNumImported());
    Value numWarnings = Type.INTEGER.valueOf(importDetails.getNumWarnings());

    // The log document and folder ids are narrowed with intValue before being wrapped as INTEGER
    // values.
    Value logId = Type.INTEGER.valueOf(importDetails.getLogDocumentId().intValue());
    Value logName = Type.STRING.valueOf(importDetails.getLogDocumentName());
    Value folderId = Type.INTEGER.valueOf(importDetails.getLogFolderId().intValue());
    Value folderName = Type.STRING.valueOf(importDetails.getLogFolderName());

    Value idList = Type.LIST_OF_VARIANT.valueOf(ids.toArray(new Variant[ids.size()]));

    Value<Dictionary> value = FluentDictionary.create().
        put("applicationName", applicationName).
        put("secondaryPackageName", secondaryPackageName).
        put("parametersFileName", parametersFileName).
        put("numExpected", numExpected).
        put("numFailed", numFailed).
        put("numImported", numImported).
        put("numWarnings", numWarnings).
        put("logId", logId).
        put("logName", logName).
        put("folderId", folderId).
        put("folderName", folderName).
        put("idList", idList).
        toValue();

    // Statistics are recorded after the result is built, using the start time taken at the top of
    // activate. The measured time therefore covers both the import and the building of the result.
    recordImportStatistics(startTime, propertiesDocId, secondaryPackageDocId, importDetails);
    return ReturnDictionary.returnSuccess(value);
  }

  /**
   * The whole body sits in a catch of Throwable, so a failure while measuring is logged and never
   * changes the import result. The prefix is "import.appDesigner." unless the current audit
   * location is the admin console.
   */
  private void recordImportStatistics(Long startTime, Long propertiesDocId, Long secondaryPackageDocId,
                                      ImportDetailsWithErrorsAndIdMap importDetails) {
    try {
      long totalTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
      String importKey = "import.appDesigner.";
      Optional<AuditLocation> auditLocation = AuditLogLocationService.getCurrentLocation();
      if (auditLocation.isPresent() && auditLocation.get() == AuditLogLocationService.Location.ADMIN_CONSOLE) {
        importKey = "import.adminConsole.";
      }

      ProductMetricsAggregatedDataCollector.recordData(importKey + "totalTimeMs", totalTime);
      ProductMetricsAggregatedDataCollector.recordData(importKey + "succeededCount", importDetails.getNumImported());
      ProductMetricsAggregatedDataCollector.recordData(importKey + "attemptedCount", importDetails.getNumExpected());
      ProductMetricsAggregatedDataCollector.recordData(importKey + "warningCount", importDetails.getNumWarnings());
      ProductMetricsAggregatedDataCollector.recordData(importKey + "failedCount", importDetails.getNumFailed());

      // "customized" is recorded only when a properties document was given. packageCount is 2 with
      // a secondary package and 1 without.
      if (propertiesDocId != null) {
        ProductMetricsAggregatedDataCollector.recordData(importKey + "customized");
      }
      if (secondaryPackageDocId != null) {
        ProductMetricsAggregatedDataCollector.recordData(importKey + "packageCount", 2L);
      } else {
        ProductMetricsAggregatedDataCollector.recordData(importKey + "packageCount", 1L);
      }

      // With no imported application, the package counts as settings if it has any data source,
      // administered property or third-party credentials, and as a patch otherwise. With an
      // application it counts as application or applicationAndSettings; for example, one
      // application plus one data source gives package.applicationAndSettings.
      LocalIdMap objects = importDetails.getLocalIdMap();
      if (objects.get(com.torneno.ix.Type.APPLICATION).isEmpty()) {
        if (containsSettings(objects)) {
          ProductMetricsAggregatedDataCollector.recordData(importKey + "package.settings");
        } else {
          ProductMetricsAggregatedDataCollector.recordData(importKey + "package.patch");
        }
      } else  if (containsSettings(objects)){
        ProductMetricsAggregatedDataCollector.recordData(importKey + "package.applicationAndSettings");
      } else {
        ProductMetricsAggregatedDataCollector.recordData(importKey + "package.application");
      }

      // A count is recorded for every ix type, including types with zero imported objects.
      for (com.torneno.ix.Type ixType : com.torneno.ix.Type.ALL_TYPES) {
        ProductMetricsAggregatedDataCollector.recordData(importKey + "objectCounts." + ixType.getKey(), objects.get(ixType).size());
      }
    } catch (Throwable t) {
      LOG.error("Error measuring import: " + t,t);
    }
  }

  /**
   * True as soon as any one of the three settings types has at least one imported object.
   */
  private boolean containsSettings(LocalIdMap objects) {
    return !objects.get(com.torneno.ix.Type.DATA_SOURCE).isEmpty() ||
        !objects.get(com.torneno.ix.Type.ADMINISTERED_PROPERTY).isEmpty() ||
        !objects.get(com.torneno.ix.Type.THIRD_PARTY_CREDENTIALS).isEmpty();
  }

  /**
   * Runs doImport through suspendCurrentTransactionAndRun. ImportFacadeException is rethrown
   * unchanged so activate can build the error dictionary, and every other exception is wrapped in
   * a RuntimeException.
   */
  private ImportDetailsWithErrorsAndIdMap suspendCurrentTransactionAndExecuteImportOperation(
      ImportFacade.ImportOperation importOperation) throws ImportFacadeException {
    try {
      return TransactionManagerHelper.suspendCurrentTransactionAndRun(()->importOperation.doImport());
    } catch (ImportFacadeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("Failed to run import operation", e);
    }
  }

  /**
   * Returns null when the array is too short for index i, or when the argument is null or a null
   * value. For example, with two arguments, i = 2 gives null because 2 < 3.
   */
  public Long getOptionalDocId(Value[] args, int i) {
    Long docId = null;
    if (args.length >= (i + 1)) {
      final Value docIdValue = args[i];
      if (docIdValue != null && !docIdValue.isNull()) {
        docId = docIdValue.longValue();
      }
    }
    return docId;
  }
  private static String getImportErrorMessage(Document doc) {
    return "The file could not be imported. docId=" + doc.getId() + ", docName=" + doc.getName()
        + ", docInternalFileName=" + doc.getInternalFilename();
  }

  /**
   * Content ids are loaded through the content service so that each core type comes from the
   * concrete content class. Every other ix type maps each local id directly through getCoreType
   * and getId.
   */
  private List<Variant> getImportedObjectIds(LocalIdMap localIdMap, ContentService contentService) {
    List<Variant> ids = Lists.newArrayList();

    for (com.torneno.ix.Type type : com.torneno.ix.Type.ALL_TYPES) {
      if (com.torneno.ix.Type.CONTENT.equals(type)) {
        Set<Long> contentIds = localIdMap.get(com.torneno.ix.Type.CONTENT);
        ResultList contents;
        try {
          contents = contentService.getContentList(contentIds.toArray(new Long[contentIds.size()]), 255);
        } catch (InvalidTypeMaskException e) {
          throw new AppianObjectRuntimeException("There was an error getting the list of imported content objects");
        }
        for (Object content : contents.getResults()) {
          Content c = (Content) content;
          Type coreType = coreTypeIxTypeMapping.getContentCoreType(c.getClass());
          // Content ids are narrowed with intValue before being wrapped in the content's core
          // type.
          Value idValue = coreType.valueOf(c.getId().intValue());
          ids.add(new Variant(idValue));
        }
      } else {
        for (Object id : localIdMap.get(type)) {
          Type coreType = coreTypeIxTypeMapping.getCoreType(type, id);
          ids.add(new Variant(getId(coreType, id)));
        }
      }
    }

    return ids;
  }

  /**
   * Primary and secondary diagnostics are combined before the scan. Objects without a destination
   * id, or without a core type for it, are skipped.
   */
  private List<Variant> getFailedObjectsOnSystemIds(ImportDetailsWithErrorsAndIdMap importDetails) {
    List<PackageObjectDiagnostic> errors = importDetails.getPrimaryErrors();
    errors.addAll(importDetails.getSecondaryErrors());

    List<Variant> ids = Lists.newArrayListWithExpectedSize(errors.size());
    for (PackageObjectDiagnostic od : errors) {
      PackageObjectIdentifier object = od.getObject();
      Object dstId = object.getDstId();
      if (dstId == null) {
        continue;
      }
      Type coreType = coreTypeIxTypeMapping.getCoreType(object.getType(), dstId);
      if (coreType == null) {
        continue;
      }

      ids.add(new Variant(getId(coreType, dstId)));
    }
    return ids;
  }

  /**
   * String ids are passed to valueOf as they are, and any other id must be a Long, which is
   * narrowed to int. For example, a UiContainer id 12L becomes a TEMPO_REPORT value 12, and a
   * legacy record type id becomes a RECORD_TYPE_ID value.
   */
  private static Value getId(Type coreType, Object id) {
    if (id instanceof String) {
      return coreType.valueOf(id);
    } else {
      Long longId = (Long)id;

      // Legacy record type ids are returned as record type id values
      if (coreType.equals(Type.getType(RecordType.QNAME))) {
        return Type.RECORD_TYPE_ID.valueOf(longId.intValue());
      }
      // UI container ids are returned as tempo report values
      if (coreType.equals(Type.getType(UiContainer.QNAME))) {
        return Type.TEMPO_REPORT.valueOf(longId.intValue());
      }

      return coreType.valueOf(longId.intValue());
    }
  }

  /**
   * The error dictionary holds only success false, the failure key and the message localized to
   * the caller's locale, with no ids or counts.
   */
  private Value returnError(ImportFacadeException e, Locale locale) {
    return FluentDictionary.create().
        put("success", Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE)).
        put("failureType", Type.STRING.valueOf(e.getFailure().getKey())).
        put("error", Type.STRING.valueOf(e.getLocalizedMessage(locale))).
        toValue();
  }

  /**
   * All the work happens in activate, so nothing is done when the reaction is committed or rolled
   * back.
   */
  @Override
  public void commit(Value[] args, Value result) {
    // No op
  }
  @Override
  public void rollback(Value[] args, Value result) {
    // No op
  }
}
