/*
 * Backs up a quick app's application to a zip document and detaches the objects to be reused, then
 * deletes the quick app so a later step can rebuild it. invoke exports the application and stops
 * with an error if any object failed to export. It then removes the knowledge center space,
 * attachments folder, feed, record type and report from the application, records their UUIDs and
 * URL stubs as template values, saves the application and deletes the quick app. revert re-imports
 * the backup only when invoke got past a complete backup, and it deletes any backup document that
 * was created.
 */
package com.torneno.object.quickapps.operations.update;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.ExportFacade;
import com.torneno.ix.ExportResult;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.TemplateKeys;
import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.security.authz.SystemRole;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.uicontainer.UiContainer;
import com.torneno.uicontainer.service.UiContainerService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * revert depends on the fields that invoke sets on this same instance, so both calls must be made
 * on one object.
 */
public class StartUpdateOperation implements Operation {

  private static final Logger LOG = Logger.getLogger(StartUpdateOperation.class);

  private QuickAppServices services;
  /**
   * Holds the exported zip once export returns, even an incomplete one, so revert can delete it.
   */
  private Document backupDocument = null;
  /**
   * Set to true only after a backup with no failed objects, so revert never imports a partial
   * export.
   */
  private boolean wasBackedUp = false;
  /**
   * Holds the application's UUID as it was before the update, which revert writes back onto the
   * quick app after re-importing.
   */
  private String applicationUuid = null;
  private final ExportFacade exporter;
  private final ImportFacade importer;

  public StartUpdateOperation(QuickAppServices services) {
    this(services, 
        new ExportFacade(), 
        new ImportFacade(
            services.getLegacyServiceProvider(), 
            services.getServiceContextProvider(), 
            null));
  }

  /**
   * Lets callers pass in their own export and import facades in place of the defaults.
   */
  @VisibleForTesting
  public StartUpdateOperation(QuickAppServices services, 
      ExportFacade exporter,
      ImportFacade importer) {
    this.services = services;
    this.exporter = exporter;
    this.importer = importer;
  }

  @Override
  public String getName() {
    return "begin update";
  }
  
  @Override
  public OperationContext invoke(OperationContext operationContext)
      throws Exception {
  
    // verify we have quick app and app
    QuickApp quickApp = operationContext.getQuickApp();
    Preconditions.checkState(quickApp != null, "QuickApp is required to update");
    Application application = operationContext.getApplication();
    Preconditions.checkState(application != null, "Application is required to update");
    ContentService contentService = services.getContentService();
    // The UUID is captured before anything here can fail, so it is ready once wasBackedUp becomes
    // true.
    this.applicationUuid = application.getUuid();

    // export current state as a backup
    LocalIdMap localIdMap = new LocalIdMap();
    // The export is scoped to this one application ID, so the zip holds that application and
    // whatever the exporter includes with it.
    localIdMap.get(Type.APPLICATION).add(application.getId());
    // The zip goes into the folder whose ID is looked up by the UUID "SYSTEM_FOLDER_IX" and is
    // named from the quick app ID; for quick app 42 the name is "quickApp-42".
    ExportResult result = exporter.export(localIdMap, contentService, services.getServiceContext(), contentService.getIdByUuid("SYSTEM_FOLDER_IX"), "quickApp-" + quickApp.getId());

    // Assigned before the failure check, so a failed export still leaves the document where revert
    // can delete it.
    this.backupDocument = result.getZipDocument();
    ExportDriver driver = result.getDriver();
    
    // A null driver skips the check, and the backup counts as complete.
    if (driver != null) {
      // some objects failed to export, so the backup is incomplete
      LocalIdMap map = driver.getFailed().getLocalIdMap();
      Iterator iterator = map.iteratorOverNonEmptyCollections();
      // A failed-object map with only empty collections still counts as a complete backup; any
      // non-empty collection aborts the update here, before anything is removed or deleted.
      if (iterator.hasNext()) {
        services.getApplicationService().save(application);
        throw new AppianObjectActionException(ErrorCode.APPLICATION_ERROR, "Failed to back up a quick app before update");
      }
    }

    contentService.setSizeOfDocumentVersion(this.backupDocument.getId());
    
    // From here on, revert re-imports the backup, even if a later step throws.
    this.wasBackedUp = true;
    
    // hang on to some objects for the next guy
    Map<String, String> templateReplacementValues = this.retainObjectsForUpdate(application);

    // Runs only after the retained objects have been removed from the application and saved.
    services.getQuickAppDeleter().deleteQuickAppAndContents(quickApp.getId(), false);

    // Later operations get the retained UUIDs as template values, and the quick app creator role's
    // group serves as administrators.
    return
      OperationContext.builder(operationContext)
          .templateValues(templateReplacementValues)
          .administratorsGroupId(SystemRole.QUICK_APP_CREATOR.getGroupId())
          .administratorsGroupUuid(SystemRole.QUICK_APP_CREATOR.getGroupUuid())
          .build();

  }

  /**
   * We need to remove objects from the import that we do not want pumped under
   * the new QuickApp. We'll remove these objects and keep track of their
   * uuid / id so that we may incorporate them into the updated QuickApp.
   * 
   * @param application - Application object to modify
   * @return template replacement values for the retained objects
   * @throws Exception 
   */
  private Map<String, String> retainObjectsForUpdate(Application application) throws Exception {

    // Collects template key to UUID or URL stub pairs; a key written twice keeps its last value.
    Map<String, String> templateReplacementValues = Maps.newHashMap();
    
    // CONTENTS
    Set<String> contentUuids = application.getObjectsByType(Type.CONTENT);
    Set<String> contentUuidsToRemove = new HashSet<String>();
    // Only UUIDs ending in "_KC" or "_ATTACH" are removed from the application; the deterministic
    // ones add a template value but stay in it.
    for(String contentUuid : contentUuids) {
      // If two UUIDs end in "_KC", both are removed, and the one iterated last becomes the
      // template value.
      if (contentUuid.endsWith("_KC")) {
        contentUuidsToRemove.add(contentUuid);
        templateReplacementValues.put(
            TemplateKeys.GenericKey.KNOWLEDGE_CENTER_UUID.getKeyValue(), 
            contentUuid);
      } else if (contentUuid.endsWith("_ATTACH")) {
        contentUuidsToRemove.add(contentUuid);
        templateReplacementValues.put(
            TemplateKeys.GenericKey.MESSAGE_ATTACHMENTS_FOLDER_UUID.getKeyValue(), 
            contentUuid);
      } else {
        // A UUID that matches no known suffix adds no key and is left untouched.
        String deterministicUuidKey = getDeterministicUuidKey(contentUuid);
        if(deterministicUuidKey != null) {
          templateReplacementValues.put(deterministicUuidKey, contentUuid);
        }
      }
    }
    
    // -- remove KC space and attachments folder --
    application.removeObjectsByType(Type.CONTENT, contentUuidsToRemove.toArray(new String[contentUuidsToRemove.size()]));
    
    // FEED
    Set<String> feedUuids = application.getObjectsByType(Type.TEMPO_FEED);
    if (!feedUuids.isEmpty()) {
      // getOnlyElement throws IllegalArgumentException when the application holds more than one
      // feed, so at most one feed is supported.
      String feedUuid = Iterables.getOnlyElement(feedUuids);
      
      application.removeObjectsByType(Type.TEMPO_FEED, new String[] { feedUuid });
      templateReplacementValues.put(TemplateKeys.GenericKey.FEED_UUID.getKeyValue(), feedUuid);
    }
    
    // RECORDS
    Set<String> recordTypeUuids = application.getObjectsByType(Type.RECORD_TYPE);
    if (!recordTypeUuids.isEmpty()) {
      // As with the feed, a second record type makes getOnlyElement throw before anything of this
      // type is removed.
      String recordTypeUuid = Iterables.getOnlyElement(recordTypeUuids);
      
      application.removeObjectsByType(Type.RECORD_TYPE, new String[] { recordTypeUuid });
      
      // The URL stub is read from the summary view, so the rebuilt record type can keep the same
      // URL.
      String urlStub = services.getRecordTypeService().get(recordTypeUuid, RecordTypeDao.View.Summary).getUrlStub();
      templateReplacementValues.put(TemplateKeys.GenericKey.RECORD_TYPE_UUID.getKeyValue(), recordTypeUuid);
      templateReplacementValues.put(TemplateKeys.GenericKey.RECORD_TYPE_URL_STUB.getKeyValue(), urlStub);
    }
    
    // GROUPS
    templateReplacementValues.put(
        TemplateKeys.GenericKey.ADMINISTRATORS_GROUP_UUID.getKeyValue(), 
        SystemRole.QUICK_APP_CREATOR.getGroupUuid());

    // The report keys are merged last; they use their own keys, so they add to the map without
    // overwriting entries above.
    templateReplacementValues.putAll(prepareForReport(application));
    
    // SAVE IT ALL 
    services.getApplicationService().save(application);
    
    // The application has just been saved, and the removed objects are no longer listed under it
    // when the quick app is deleted.
    return templateReplacementValues;
  }
  
  /**
   * We will retain the report URL stub and UUID if we have it. It is ok if we don't
   * because the report will be generated if we are missing that pointer. Therefore
   * a missing report is only logged at INFO level.
   * 
   * @param application object modified in this instance
   */
  private Map<String, String> prepareForReport(Application application)
      throws Exception {

    // This map is empty when the application has no report or the report cannot be found.
    Map<String, String> templateReplacementValues = Maps.newHashMap();

    // REPORT UI
    Set<String> reportUuids = application.getObjectsByType(Type.TEMPO_REPORT);
    if (!reportUuids.isEmpty()) {
      // More than one report makes getOnlyElement throw IllegalArgumentException, and that is not
      // caught here.
      String reportUuid = Iterables.getOnlyElement(reportUuids);
      UiContainerService reportService = services.getUiContainerService();
      
      try {
        // The lookup comes before the removal, so a missing report is never detached from the
        // application.
        UiContainer report = reportService.get(reportUuid);
        String urlStub = report.getUrlStub();
 
        application.removeObjectsByType(Type.TEMPO_REPORT, new String[] { reportUuid });
  
        templateReplacementValues.put(
            TemplateKeys.GenericKey.REPORT_URL_STUB.getKeyValue(), 
            urlStub);
        templateReplacementValues.put(
            TemplateKeys.GenericKey.REPORT_UUID.getKeyValue(), 
            reportUuid);
      } catch (ObjectNotFoundException e) {
        // A missing report is not an error: it is logged, and no report keys are returned.
        LOG.info("QuickApp->StartUpdateOperation: Report is missing. We will regenerate and use a new URL and uuid");
      }
    }
    return templateReplacementValues;
  }

  /**
   * Maps a content UUID to its template key based on the UUID's suffix, or null if none matches.
   */
  private String getDeterministicUuidKey(String contentUuid) {
    // The suffixes are tried in order and the first match wins; "abc_TASKFORM" maps to the task
    // form interface UUID key, and "abc_OTHER" returns null.
    String key = null;
    if (contentUuid.endsWith("_ACTIONCOMPLETED")) {
      key = TemplateKeys.ReservableKey.CONSTANT_ACTION_COMPLETED.getUuidKeyValue();
    } else if (contentUuid.endsWith("_ACTIONSKIPPED")) {
      key = TemplateKeys.ReservableKey.CONSTANT_ACTION_SKIPPED.getUuidKeyValue();
    } else if (contentUuid.endsWith("_CHANGEDSECONSTANT")) {
      key = TemplateKeys.GenericKey.CHANGE_CDT_CONSTANT_UUID.getKeyValue();
    } else if (contentUuid.endsWith("_FORMATNAME")) {
      key = TemplateKeys.ReservableKey.EXPRULE_FORMAT_NAME.getUuidKeyValue();
    } else if (contentUuid.endsWith("_GETONERECORD")) {
      key = TemplateKeys.ReservableKey.EXPRULE_GET_ONE_RECORD.getUuidKeyValue();
    } else if (contentUuid.endsWith("_MAINDSECONSTANT")) {
      key = TemplateKeys.GenericKey.MAIN_CDT_CONSTANT_UUID.getKeyValue();
    } else if (contentUuid.endsWith("_MAKEACTIVITYCDT")) {
      key = TemplateKeys.ReservableKey.EXPRULE_MAKE_ACTIVITY_CDT.getUuidKeyValue();
    } else if (contentUuid.endsWith("_TASKFORM")) {
      key = TemplateKeys.ReservableKey.INTERFACE_TASK_FORM.getUuidKeyValue();
    }
    return key;
  }
  
  @Override
  public OperationContext revert(OperationContext operationContext) throws Exception {
    // verify we have quick app
    QuickApp quickApp = operationContext.getQuickApp();
    // Only the quick app is checked; the application may be absent, because revert rebuilds it
    // from the backup.
    Preconditions.checkState(quickApp != null, "QuickApp is required to revert");
    
    // import pre-edit data; reset QuickApp state info
    if (this.wasBackedUp) {
      // The import takes the backup document's ID with an empty optional argument, so the backup
      // document must still exist at this point.
      this.importer.doImport(this.backupDocument.getId(), Optional.empty());
      // Points the quick app back at the UUID the application had before the update, then saves it
      // through the quick app service.
      quickApp.setAppUuid(this.applicationUuid);
      
      services.getQuickAppService().update(quickApp);

      // Cleared so that a second revert call does not import again.
      this.wasBackedUp = false;
    }

    // clean up doc
    if (backupDocument != null) {
      // Runs whether or not the import ran, which also removes a backup left incomplete by a
      // failed export.
      services.getContentService().delete(backupDocument.getId(), Boolean.FALSE);
    }
    
    // Clears the administrators group and its template value that invoke set, so later reverts do
    // not see them.
    return
      OperationContext.builder(operationContext)
        .administratorsGroupId(null)
        .administratorsGroupUuid(null)
        .templateValue(TemplateKeys.GenericKey.ADMINISTRATORS_GROUP_UUID, null)
        .build();
  }
  
}
