/*
 * Removes a QuickApp and the platform objects its application lists, and reports the outcome as a
 * DeleteResult. deleteQuickAppAndContents first checks that the caller has the creator role. On a
 * full delete it also requires the caller to be a system administrator or the QuickApp's creator.
 * It then loads the application and its groups and makes sure the creator is in the first group.
 * deleteAppContents calls one per-type helper for each kind of object, and every helper returns
 * LEFTOVER_OBJECTS_PRESENT (true) when something stayed behind and SUCCESSFUL_DELETION (false)
 * otherwise, so results are combined with OR. A full delete then removes the application, its
 * groups and finally the QuickApp bean, while a partial delete stops after the contents and keeps
 * data store tables and running processes.
 */
package com.torneno.object.quickapps;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.GroupAndDirectReferences;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.service.EntityService;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BindingServiceManager;
import com.torneno.object.AppianObjectEntityService;
import com.torneno.object.action.delete.DeleteResult;
import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.object.quickapps.backend.QuickAppService;
import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.record.service.RecordTypeService;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.user.service.UserService;
import com.torneno.services.ServiceContext;
import com.torneno.services.exceptions.ServiceException;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.GroupIsAttributeException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.SystemGroupException;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.ProcessSummary;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.process.exceptions.ResultPageSizeException;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tempo.common.FeedQuery;
import com.torneno.tempo.rdbms.EventFeedEntry;
import com.torneno.tempo.rdbms.FeedEntryDao;
import com.torneno.tempo.rdbms.FeedService;
import com.torneno.tempo.rdbms.RdbmsFeedSourceFactory;
import com.torneno.type.external.config.DataStoreConfigNotFoundException;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedDataStoreConfigSecurityResolver;
import com.torneno.type.external.teneoimpl.TeneoDataStore;
import com.torneno.type.external.teneoimpl.TeneoDataStoreFactory;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.type.refs.UserRef;
import com.torneno.uicontainer.service.TaskReportService;
import com.torneno.uicontainer.service.TempoReportService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Logger;

public class QuickAppDeleter {
  private static final Logger LOG = Logger.getLogger(QuickAppDeleter.class);

  // Error strings
  private static final String PERMISSIONS_REASON = "lacked permissions to do so";
  /**
   * The *_REASON strings and DATATYPE_PROBLEM are appended by logMessage after the word "but",
   * while the *_MESSAGE strings are returned to callers inside a DeleteResult.
   */
  private static final String INACCESSIBLE_REASON = "could not be retrieved";
  private static final String IN_USE_REASON = "the object is referenced outside the quickapp";
  private static final String QUICK_APP_PERMISSIONS_MESSAGE = "User does not have permissions to access the QuickApp";
  private static final String QUICK_APP_DELETE_PERMISSIONS_MESSAGE = "User lacks sufficient privileges to delete QuickApp";
  private static final String NO_APP_MESSAGE = "The associated application is inaccessible.";
  private static final String LEFTOVER_OBJECTS_MESSAGE = "Some objects failed to be deleted.";
  private static final String DATATYPE_PROBLEM = "Problem deactivating datatypes";

  // Error booleans
  private static final Boolean SUCCESSFUL_DELETION = Boolean.FALSE;
  /**
   * These names describe what a result means, not success: every boolean delete helper returns
   * true when objects remain, so SUCCESSFUL_DELETION is FALSE and callers look for TRUE.
   */
  private static final Boolean LEFTOVER_OBJECTS_PRESENT = Boolean.TRUE;


  private final DataStoreConfigRepository dataStoreConfigRepository;
  private final DatatypeModelRepositoryProvider dtmRepoProvider;
  private final ExtendedGroupService extendedGroupService;
  private final LegacyServiceProvider legacyServiceProvider;
  private final ProcessDesignService processDesignService;
  private final QuickAppService quickAppService;
  private final RecordTypeService recordTypeService;
  private final ServiceContextProvider serviceContextProvider;
  private final SecurityContextProvider securityContextProvider;
  private final TypeService typeService;
  private final UserService userService;
  private final FeedService feedService;
  private final TempoReportService tempoReportService;
  private final TaskReportService taskReportService;

  /**
   * Not set by the constructor; deleteProcessModels fetches both services from
   * legacyServiceProvider the first time it has models to delete, and both are assigned together,
   * so a null processAnalyticsService stands for both being unset.
   */
  private ProcessAnalyticsService processAnalyticsService;
  private ProcessExecutionService processExecutionService;

  /**
   * Receives every collaborator except the process analytics and execution services, which are
   * looked up lazily.
   */
  public QuickAppDeleter(TypeService typeService,
                         LegacyServiceProvider legacyServiceProvider,
                         RecordTypeService recordTypeService,
                         ProcessDesignService processDesignService,
                         DataStoreConfigRepository dataStoreConfigRepository,
                         DatatypeModelRepositoryProvider dtmRepoProvider,
                         ExtendedGroupService extendedGroupService,
                         QuickAppService quickAppService,
                         ServiceContextProvider serviceContextProvider,
                         SecurityContextProvider securityContextProvider,
                         UserService userService,
                         FeedService feedService,
                         TempoReportService tempoReportService,
                         TaskReportService taskReportService) {
    this.typeService = typeService;
    this.recordTypeService = recordTypeService;
    this.processDesignService = processDesignService;
    this.dataStoreConfigRepository = dataStoreConfigRepository;
    this.dtmRepoProvider = dtmRepoProvider;
    this.extendedGroupService = extendedGroupService;
    this.quickAppService = quickAppService;
    this.serviceContextProvider = serviceContextProvider;
    this.legacyServiceProvider = legacyServiceProvider;
    this.securityContextProvider = securityContextProvider;
    this.userService = userService;
    this.feedService = feedService;
    this.tempoReportService = tempoReportService;
    this.taskReportService = taskReportService;
  }

  /**
   * Deletes the QuickApp bean and all of the Appian objects associated with the application (completely removing it from the platform)
   * @param quickAppId QuickApp Bean ID
   * @return a DeleteResult object indicating the success or failure of the operation
   */
  public DeleteResult deleteQuickAppAndContents(Long quickAppId) {
    // Uses fullDelete true, so the application, its groups, the bean, data store tables and
    // running processes are all removed.
    return deleteQuickAppAndContents(quickAppId, true);
  }

  /**
   * Deletes the Appian objects associated with the QuickApp's application, and on a full delete also the application,
   * its groups and the QuickApp bean
   * @param quickAppId QuickApp Bean ID
   * @param fullDelete Determines whether the application, its groups and the QuickApp bean are removed as well, data store
   *                   tables are dropped and running processes are cancelled
   * @return a DeleteResult object indicating the success or failure of the operation
   */
  public DeleteResult deleteQuickAppAndContents(Long quickAppId, boolean fullDelete) {
    String deleteType = fullDelete ? "FULL" : "PARTIAL";
    LOG.trace("Starting Quick App Deletion: " + deleteType);
    // The start time is used only for the trace line at the end, where the nanosecond difference
    // is converted to milliseconds and formatted as minutes:seconds.milliseconds.
    long beginTime = System.nanoTime();
    //Permissions Check
    SecurityContext securityContext = securityContextProvider.get();
    // A caller outside the QuickApp creator role is rejected before the bean is read, for both
    // full and partial deletes.
    if (!securityContext.getMemberGroupUuids().contains(SystemRole.QUICK_APP_CREATOR.getGroupUuid())) {
      return DeleteResult.insufficientPrivileges(quickAppId, QUICK_APP_DELETE_PERMISSIONS_MESSAGE);
    }

    // A missing bean counts as a finished deletion, so repeating the call for the same id returns
    // success instead of an error.
    QuickApp qa = quickAppService.get(quickAppId);
    if (qa == null) {
      LOG.debug("The Quick App has already been deleted");
      return DeleteResult.success(quickAppId);
    }

    // Check to see if the current user is the QuickApp creator
    Long creatorUserId = qa.getAuditInfo().getCreatedBy().getId();
    // The creator is stored as a user id and is turned into a username and then a UserRef, because
    // both the ownership check and the collaborator-group membership work with usernames.
    Map<Long, String> idToUsername = userService.getUsernamesFromIds(Sets.newHashSet(creatorUserId));
    UserRef userRef = userService.getUserRef(idToUsername.get(creatorUserId));


    if (fullDelete) {
      // Only a full delete is limited to the creator or a system administrator; a partial delete
      // needs just the role checked above. For example, a non-admin caller who did not create the
      // QuickApp is refused here when fullDelete is true but carries on when it is false.
      if (!securityContext.isSysAdmin() && !userRef.getUsername().equals(securityContext.getName())) {
        LOG.error("User: [" + userRef.getUsername() + "] lacked permissions to delete [Quick App: " + quickAppId + "]");
        return DeleteResult.insufficientPrivileges(quickAppId, QUICK_APP_DELETE_PERMISSIONS_MESSAGE);
      }
    }

    // Get the application associated with the Quick App Bean
    ApplicationService applicationService = legacyServiceProvider.getApplicationService();
    Application app;
    try {
      // A privilege failure ends the deletion with an error result, while a missing application
      // comes back as null and is handled just below.
      app = getQuickAppApplication(applicationService, qa);
    } catch (PrivilegeException e) {
      LOG.error("User lacked permissions to access application associated with Quick App", e);
      return DeleteResult.unexpectedException(qa.getId(), QUICK_APP_PERMISSIONS_MESSAGE);
    }
    // Without the application there is no list of objects to delete, so nothing is removed and an
    // error result is returned.
    if (app == null) {
      return DeleteResult.unexpectedException(quickAppId, NO_APP_MESSAGE);
    }

    // Get associated groups
    Set<String> groupUuids = app.getObjectsByType(Type.GROUP);
    // Only groups the service treats as valid are returned, and this array feeds both the
    // collaborator-membership step and, on a full delete, deleteGroups.
    GroupAndDirectReferences[] groupRefs = extendedGroupService.getValidGroupsAndDirectReferencesForUuids(groupUuids.toArray(new String[groupUuids.size()]));

    // Adds the creator to the collaborator group if not already a member
    if (groupRefs.length > 0) {
      // The first returned group is treated as the collaborator group. The creator is added to it
      // before anything is deleted, and if that fails the operation stops with nothing removed.
      GroupAndDirectReferences collabGroup = groupRefs[0];
      Long collabGroupId = collabGroup.getGroup().getId();
      try {
        addUserToCollabGroupIfNeeded(userRef.getUsername(), collabGroupId);
      } catch (InvalidGroupException | PrivilegeException e) {
        LOG.error("Unable to add User: [" + userRef.getUsername() + "] to the Quick App's collaborator group");
        return DeleteResult.unexpectedException(quickAppId, QUICK_APP_DELETE_PERMISSIONS_MESSAGE);
      }
    }

    // Delete Objects associated with Quickapp
    boolean contentsResult = deleteAppContents(app, fullDelete);

    // Deletes the QuickApp application only if it's a fullDelete
    boolean appResult = fullDelete ? deleteApplication(applicationService, app) : SUCCESSFUL_DELETION;

    // Delete the groups associated with this QuickApp only if it's a fullDelete
    boolean groupResult = false;
    // The bean is removed after the groups whatever the application and group results were, so a
    // later call with the same id finds no bean and returns success.
    if (fullDelete) {
      groupResult = deleteGroups(groupRefs);

      // Delete the QuickApp bean
      deleteQuickAppBean(quickAppId);
    }
    Long endTime = System.nanoTime();
    LOG.trace("Completed: Quick App Deletion. Elapsed Time: " +
      DurationFormatUtils.formatDuration(TimeUnit.MILLISECONDS.convert(endTime - beginTime, TimeUnit.NANOSECONDS), "mm:ss.S"));
    // Each result is true when objects remain, so any single true gives an error result. On a
    // partial delete, groupResult stays false and appResult is SUCCESSFUL_DELETION, so only the
    // contents decide the outcome.
    if (contentsResult || appResult || groupResult) {
      return DeleteResult.unexpectedException(quickAppId, LEFTOVER_OBJECTS_MESSAGE);
    } else {
      return DeleteResult.success(quickAppId);
    }
  }

  /**
   * Membership is checked first, so the add is attempted only for a user who is not yet in the
   * group.
   */
  private void addUserToCollabGroupIfNeeded(String userName, Long collabGroupId) throws InvalidGroupException, PrivilegeException {
    if (!extendedGroupService.isUserMember(userName, collabGroupId)) {
      extendedGroupService.addMemberUser(userName, collabGroupId);
    }
  }

  /**
   * Logs ApplicationNotFoundException and turns it into null, while PrivilegeException is passed
   * on to the caller.
   */
  private Application getQuickAppApplication(ApplicationService applicationService, QuickApp qa) throws PrivilegeException {
    try {
      return applicationService.getApplicationByUuid(qa.getAppUuid());
    } catch (ApplicationNotFoundException e) {
      LOG.error(NO_APP_MESSAGE, e);
      return null;
    }
  }

  @VisibleForTesting
  void deleteQuickAppBean(Long quickAppId) {
    quickAppService.delete(quickAppId);
  }

  /**
   * Returns true if any per-type helper left objects behind. The helpers run in a fixed order
   * (data stores, content, record types, datatypes, process models, process model folders, feeds,
   * Tempo reports, task reports), and each one runs even if an earlier one reported leftovers.
   */
  @VisibleForTesting
  boolean deleteAppContents(Application app, boolean fullDelete) {
    // Nothing to delete without an application
    if (Objects.isNull(app)) {
      return SUCCESSFUL_DELETION;
    }

    // Only two distinct Boolean values can be stored, hence the expected size of 2; the set
    // records whether any helper returned TRUE but not how many did.
    Set<Boolean> resultSet = Sets.newHashSetWithExpectedSize(2);

    // Data stores are deleted one uuid at a time, and fullDelete is passed as the flag that drops
    // their tables.
    app.getObjectsByType(Type.DATA_STORE).forEach(x -> resultSet.add(deleteDataStore(x, fullDelete)));
    resultSet.add(deleteContent(app.getObjectsByType(Type.CONTENT)));
    resultSet.add(deleteRecordTypes(app.getObjectsByType(Type.RECORD_TYPE)));
    resultSet.add(deleteDatatypes(app.getObjectsByType(Type.DATATYPE)));
    resultSet.add(deleteProcessModels(app.getObjectsByType(Type.PROCESS_MODEL), fullDelete));
    resultSet.add(deleteProcessModelFolders(app.getObjectsByType(Type.PROCESS_MODEL_FOLDER)));
    resultSet.add(deleteFeeds(app.getObjectsByType(Type.TEMPO_FEED)));
    resultSet.add(deleteTempoReports(app.getObjectsByType(Type.TEMPO_REPORT)));
    resultSet.add(deleteTaskReports(app.getObjectsByType(Type.TASK_REPORT)));

    // For example, if only deleteFeeds returned TRUE, the set is {FALSE, TRUE} and the result is
    // true.
    return resultSet.contains(LEFTOVER_OBJECTS_PRESENT);
  }

  /**
   * An application that no longer exists counts as deleted; only a privilege failure leaves it in
   * place and reports leftovers.
   */
  @VisibleForTesting
  boolean deleteApplication(ApplicationService as, Application app) {
    try {
      as.delete(app.getId());
    } catch (PrivilegeException e) {
      logMessage("application", PERMISSIONS_REASON, e);
      return LEFTOVER_OBJECTS_PRESENT;
    } catch (ApplicationNotFoundException e) {
      return SUCCESSFUL_DELETION;
    }
    return SUCCESSFUL_DELETION;
  }

  /**
   * Returns true when a group is still used as an attribute or is a system group; a null or empty
   * array means there is nothing to delete.
   */
  @VisibleForTesting
  boolean deleteGroups(GroupAndDirectReferences[] groupRefs) {
    if (groupRefs == null || groupRefs.length == 0) {
      return SUCCESSFUL_DELETION;
    }

    // Any exception other than a missing group ends the loop, and any groups after it are not
    // attempted. Only a full pass through every group ends with the final success.
    for (GroupAndDirectReferences ref : groupRefs) {
      try {
        extendedGroupService.deleteGroup(ref.getGroup().getId());
      } catch (GroupIsAttributeException e) {
        logMessage("group", IN_USE_REASON, e);
        return LEFTOVER_OBJECTS_PRESENT;
        // InvalidGroupException thrown if group doesn't exist, so we just move on to the next group
      } catch (InvalidGroupException e) {
        continue;
      } catch (SystemGroupException e) {
        logMessage("group", "the group is a system group.", e);
        return LEFTOVER_OBJECTS_PRESENT;
      }
    }
    return SUCCESSFUL_DELETION;
  }

  /**
   * Content uuids that resolve to no id come back as null and are dropped, and all remaining ids
   * are removed in one batch call, so a HasChildrenException or PrivilegeException reports the
   * whole batch as leftover.
   */
  @VisibleForTesting
  public boolean deleteContent(Set<String> uuids) {
    if (uuids.isEmpty()) {
      return SUCCESSFUL_DELETION;
    }

    ContentService contentService = legacyServiceProvider.getContentService();
    Long[] ids = contentService.getIdsByUuid(uuids.toArray(new String[uuids.size()]));
    ids = Arrays.asList(ids).stream().filter(id -> id != null).toArray(l -> new Long[l]);

    // InvalidContentException is treated as the content already being gone.
    try {
      contentService.delete(ids, true);
    } catch (InvalidContentException e) {
      return SUCCESSFUL_DELETION;
    } catch (PrivilegeException e) {
      logMessage("content type", PERMISSIONS_REASON, e);
      return LEFTOVER_OBJECTS_PRESENT;
    } catch (HasChildrenException e) {
      logMessage("content type", IN_USE_REASON, e);
      return LEFTOVER_OBJECTS_PRESENT;
    }
    return SUCCESSFUL_DELETION;
  }


  /**
   * Datatypes are addressed by qualified name rather than uuid; names that resolve to no datatype
   * come back as null and are skipped before ids are taken.
   */
  @VisibleForTesting
  boolean deleteDatatypes(Set<QName> uuids) {
    if (uuids.isEmpty()) {
      return SUCCESSFUL_DELETION;
    }

    Datatype[] datatypes = typeService.getTypeByQualifiedNames(uuids.toArray(new QName[uuids.size()]));
    Long[] ids = removeNulls(datatypes).map(n -> n.getId()).toArray(l -> new Long[l]);

    return deleteDatatypesByIds(ids);
  }

   /**
   * Deactivates the datatypes with the specified ids, running as an administrator.
   *
   * @param ids the datatype ids
   * @return true if some datatypes could not be deactivated, false otherwise
   */
  public boolean deleteDatatypesByIds(Long[] ids) {
    try {
      // Deactivation runs with administrator rights, so the current user's own permissions do not
      // block it; any exception thrown inside the lambda is caught below and reported as
      // leftovers.
      SpringSecurityContextHelper.runAsAdminWithException(() -> typeService.deactivateTypes(ids));
    } catch (PrivilegeException pe) {
      logMessage("datatype", PERMISSIONS_REASON, pe);
      return LEFTOVER_OBJECTS_PRESENT;
    } catch (Exception e) {
      // Any other failure, runtime exceptions included, is logged and counted as leftovers rather
      // than being allowed to leave deleteAppContents.
      logMessage("datatype", DATATYPE_PROBLEM, e);
      return LEFTOVER_OBJECTS_PRESENT;
    }
    return SUCCESSFUL_DELETION;
  }

  /**
   * Loads the current version of the data store configuration. A store that no longer exists
   * counts as deleted, while an invalid version or a missing privilege reports leftovers.
   */
  @VisibleForTesting
  boolean deleteDataStore(String uuid, boolean dropTables) {
    PersistedDataStoreConfig dsc = null;
    try {
      dsc = dataStoreConfigRepository.getVersion(uuid, ContentConstants.VERSION_CURRENT);
    } catch (InvalidVersionException e) {
      logMessage("data store", "the version is invalid", e);
      return LEFTOVER_OBJECTS_PRESENT;
    } catch (DataStoreConfigNotFoundException e) {
      return SUCCESSFUL_DELETION;
    } catch (PrivilegeException pe) {
      logMessage("data store", PERMISSIONS_REASON, pe);
      return LEFTOVER_OBJECTS_PRESENT;
    }
    return deleteDataStoreWithDataStoreConfig(dsc, dropTables);
  }

  /**
   * Deletes the data store of the given configuration, optionally dropping its tables first.
   */
  public boolean deleteDataStoreWithDataStoreConfig(PersistedDataStoreConfig dsc, boolean dropTables) {
    // A new factory is built on each call from the current datatype model repository.
    TeneoDataStoreFactory dsFactory = new TeneoDataStoreFactory(dtmRepoProvider.get());
    TeneoDataStore ds = null;
    // With no id there is no store to open or configuration to delete, and the result is success.
    Long id = dsc.getId();
    if (id != null) {
      // retrieve associated TeneoDataStore to drop table
      try {
        // The store has to be opened through the factory before its schema can be dropped; if
        // opening fails, the configuration is kept and leftovers are reported.
        ds = dsFactory.getTeneoDataStore(dsc, new PersistedDataStoreConfigSecurityResolver(legacyServiceProvider.getContentService()));
      } catch (AppianException e) {
        logMessage("data store", "was unable to retrive for an unknown reason", e);
        return LEFTOVER_OBJECTS_PRESENT;
      }

      // Tables are only dropped when requested
      if (dropTables) {
        try {
          // A failed drop is logged but does not change the result; the method still closes the
          // store and goes on to delete its configuration.
          ds.dropSchema();
        } catch (Exception e) {
          logMessage("rdbms tables associated with data store", "an unknown error occurred", e);
        } finally {
          // The store is closed once it has been used to drop tables.
          ds.close();
        }
      } else {
        // Even when tables are kept, the opened store is closed before its configuration is
        // deleted.
        ds.close();
      }

      // Delete the Data Store reference in appian
      try {
        // The configuration is deleted by id, and one that has already disappeared counts as
        // deleted.
        dataStoreConfigRepository.delete(Arrays.asList(id));
      } catch (DataStoreConfigNotFoundException e) {
        return SUCCESSFUL_DELETION;
      }
      catch (PrivilegeException e) {
        logMessage("data store", PERMISSIONS_REASON, e);
        return LEFTOVER_OBJECTS_PRESENT;
      }
    }
    return SUCCESSFUL_DELETION;
  }

  /**
   * Returns true when the models cannot be looked up or deleted because of privileges. On a full
   * delete, each model's running processes are cancelled first, and failures there are only logged
   * and do not stop the model deletion.
   */
  @VisibleForTesting
  public boolean deleteProcessModels(Set<String> uuids, boolean fullDelete) {
    if (uuids.isEmpty()) {
      return SUCCESSFUL_DELETION;
    }

    if (processAnalyticsService == null) {
      processAnalyticsService = legacyServiceProvider.getProcessAnalyticsService();
      processExecutionService = legacyServiceProvider.getProcessExecutionService();
    }

    Long[] ids = null;
    try {
      // Uuids without a model map to null ids, which are filtered out next; if none remain,
      // nothing is cancelled or deleted and the result is success.
      ids = processDesignService.getProcessModelIdsByUuids(uuids.toArray(new String[uuids.size()]));
    } catch (PrivilegeException e) {
      logMessage("process model", PERMISSIONS_REASON, e);
      return LEFTOVER_OBJECTS_PRESENT;
    }

    ids = removeNulls(ids).toArray(l -> new Long[l]);

    if (ids.length > 0) {
      // Cancel the running processes of each model before deleting the models
      if (fullDelete) {
        for (Long id : ids) {
          try {
            // Running processes are fetched for each model, sorted by process id in ascending
            // order, and the page's results are cast to ProcessSummary[].
            ProcessSummary[] processes = (ProcessSummary[]) processAnalyticsService.getRunningProcessesForProcessModel(id, 0, -1,
              com.torneno.suiteapi.process.ProcessSummary.SORT_BY_PROCESS_ID, com.torneno.suiteapi.common.Constants.SORT_ORDER_ASCENDING)
              .getResults();

            // Ids are collected from the summaries so that all of the model's running instances
            // are cancelled in one call.
            Long[] processIds = Arrays.stream(processes).map(summary -> summary.getId()).toArray(l -> new Long[l]);

            processExecutionService.cancelProcesses(processIds, true);

          } catch (InvalidProcessModelException e) {
            // process model does not exist therefore no running processes should exist.
          } catch (PrivilegeException e) {
            // A privilege or page-size failure for one model is logged, and the loop moves on to
            // the next model.
            logMessage("process model", PERMISSIONS_REASON, e);
          }  catch (ResultPageSizeException e) {
            logMessage("running process", INACCESSIBLE_REASON, e);
          }
        }
      }
      try {
        processDesignService.deleteProcessModels(ids);
      } catch (InvalidProcessModelException e) {
        // Models that are already invalid are counted as deleted.
        return SUCCESSFUL_DELETION;
      } catch (PrivilegeException e) {
        logMessage("process model", PERMISSIONS_REASON, e);
        return LEFTOVER_OBJECTS_PRESENT;
      }
    }
    return SUCCESSFUL_DELETION;
  }

  /**
   * Folder ids come from the binding service rather than from processDesignService. The folders
   * are then deleted in one batch, and its per-folder result codes decide the outcome.
   */
  @VisibleForTesting
  public boolean deleteProcessModelFolders(Set<String> uuids) {
    if (uuids.isEmpty()) {
      return SUCCESSFUL_DELETION;
    }
    // The binding service looks up ids from a map of object type keys to uuids
    Map<String, String[]> uuidLookupMap = new HashMap<>();
    uuidLookupMap.put("processModelFolder",  uuids.toArray(new String[uuids.size()]));
    // The same "processModelFolder" key is used to build the lookup and to read the ids back from
    // the returned map.
    Map<String, Long[]> idMap = new BindingServiceManager(ServiceLocator.getServiceManager(), serviceContextProvider.get()).getBindingService("processModelFolder").find(uuidLookupMap);
    try {
      // For example, result codes [1, 1, 0] stop at the third code and report leftovers, while [1,
      // 1] ends in success.
      ResultList resultList = processDesignService.deleteFolders(idMap.get("processModelFolder"));
      for (Integer resultCode : resultList.getResultCodes()) {
        // Any result code other than 1 means the folder was not deleted.
        if (!resultCode.equals(1)) {
          return LEFTOVER_OBJECTS_PRESENT;
        }
      }
    } catch (ServiceException e) {
      logMessage("process model folder", "an unknown error occurred", e);
      return LEFTOVER_OBJECTS_PRESENT;
    }

    return SUCCESSFUL_DELETION;
  }


  /**
   * Feed entries are removed before the feeds themselves. Unlike the other helpers, a non-empty
   * uuid set in which no uuid resolves to a feed id reports leftovers.
   */
  @VisibleForTesting
  public boolean deleteFeeds(Set<String> uuids) {
    if (uuids.isEmpty()) {
      return SUCCESSFUL_DELETION;
    }

    String[] uuidsArray = uuids.toArray(new String[uuids.size()]);
    // getIdsFromUuids returns a map, and only its non-null values are used as feed ids.
    Long[] feedIdsArray = removeNulls(feedService.getIdsFromUuids(uuidsArray).values()).toArray(l -> new Long[l]);

    if (feedIdsArray.length > 0) {
      Set<Long> feedIds = Sets.newHashSet(feedIdsArray);
      // Entry removal returns no result, so only a privilege failure from deleteFeeds affects the
      // outcome.
      deleteFeedEntries(feedIds);
      try {
        feedService.deleteFeeds(feedIds);
      } catch (InsufficientPrivilegesException e) {
        logMessage("tempo feed", PERMISSIONS_REASON, e);
        return LEFTOVER_OBJECTS_PRESENT;
      }
    } else {
      return LEFTOVER_OBJECTS_PRESENT;
    }
    return SUCCESSFUL_DELETION;
  }

  /**
   * Reads every entry of the given feeds through the RDBMS feed source, then deletes them one at a
   * time through the FeedEntryDao of the primary data source.
   */
  private  void deleteFeedEntries(Set<Long> feedIds) {
    ServiceContext sc = serviceContextProvider.get();
    FeedQuery query = new FeedQuery();
    query.setPagingInfo(new PagingInfo(0,-1));
    query.setFeedIds(feedIds);
    List<EventFeedEntry> entries = RdbmsFeedSourceFactory.getFeedSource().getEntries(query, sc);
    if (!entries.isEmpty()) {
      DataSourceManager dsm = ((DataConfiguration) ConfigurationFactory.getConfiguration(DataConfiguration.class))
          .getPrimaryDataSourceManager();
      FeedEntryDao feedEntryDao = (FeedEntryDao) dsm.getDao(FeedEntryDao.class, securityContextProvider);
      for (EventFeedEntry entry : entries) {
        try {
          // Each entry gets its own transaction. An exception from one delete runs the finally
          // block and then leaves the method, so later entries are not attempted.
          dsm.beginTransaction();
          feedEntryDao.delete(entry.getId());
          dsm.commitTransaction();
        } finally {
          // The rollback in finally runs for every entry, after the commit on the normal path.
          dsm.rollbackTransaction();
        }
      }
    }
  }

  /**
   * Record types, Tempo reports and task reports share deleteObjectsBackedByEntityService and
   * differ only in the service used and the label written to the log.
   */
  @VisibleForTesting
  public boolean deleteRecordTypes(Set<String> uuids) {
    return deleteObjectsBackedByEntityService(recordTypeService, uuids, "Record Type");
  }

  @VisibleForTesting
  public boolean deleteTempoReports(Set<String> uuids) {
    return deleteObjectsBackedByEntityService(tempoReportService, uuids, "Tempo Report");
  }

  @VisibleForTesting
  public boolean deleteTaskReports(Set<String> uuids) {
    return deleteObjectsBackedByEntityService(taskReportService, uuids, "Task Report");
  }

  /**
   * Deletes each resolved id separately and counts those that are gone. A privilege failure skips
   * the count for that id, while ObjectNotFoundException falls through to the increment, so
   * already-deleted objects count as successes. For example, three ids where one raises
   * InsufficientPrivilegesException give successCount 2, which is below 3, so leftovers are
   * reported.
   */
  private <T extends EntityService & AppianObjectEntityService> boolean deleteObjectsBackedByEntityService(T entityService,
      Set<String> uuids, String objectType) {
    if (uuids.isEmpty()) {
      return SUCCESSFUL_DELETION;
    }

    Map<String, Long> uuidToIdMap = entityService.getIdsFromUuids(uuids.toArray(new String[uuids.size()]));
    int successCount = 0;

    for (Long id : uuidToIdMap.values()) {
      try {
        entityService.delete(id);
      } catch (InsufficientPrivilegesException e) {
        logMessage(objectType, PERMISSIONS_REASON, e);
        continue;
      } catch (ObjectNotFoundException onfe) {
        // Already deleted, so we can consider it a success.
      }
      successCount ++;
    }

    // The comparison is against the number of resolved ids in the map, not the number of uuids
    // passed in.
    if (successCount < uuidToIdMap.size()) {
      return LEFTOVER_OBJECTS_PRESENT;
    }

    return SUCCESSFUL_DELETION;
  }

  // ***************************** Utility Functions ***********************************************

  private static <T> Stream<T> removeNulls(T[] array) {
    // Wraps the array as a list so both overloads share one null filter; the stream is lazy, so
    // nulls are dropped only when a caller such as toArray consumes it.
    return removeNulls(Arrays.asList(array));
  }

  private static <T> Stream<T> removeNulls(Collection<T> list) {
    return list.stream().filter(element -> element != null);
  }

  /**
   * Each failure message starts with the name from the current security context, so this needs
   * securityContextProvider to supply one; the throwable is passed to log4j so that its stack
   * trace is logged.
   */
  private void logMessage(String objectTypeName, String reason, java.lang.Throwable t) {
    LOG.error (
      securityContextProvider.get().getName() +
        " attempted to delete an object of type" +
        objectTypeName +
        "associated with a QuickApp " +
        "but " +
        reason ,
      t);
  }
}
