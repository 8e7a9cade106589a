/*
 * Gathers usage statistics over the quick app descriptors that QuickAppService returns. For each
 * app it looks up the application's data store and finds the main and change entities by
 * rebuilding their type names with CdtHelper's sanitize methods. It then reads the total row count
 * of each entity. Counts from the apps that pass every step go into two parallel lists that
 * QuickAppsStats summarises; any other app is logged at info level and left out.
 */
package com.torneno.object.quickapps.dataMetrics;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.ix.Type;
import com.torneno.object.quickapps.backend.QuickAppDescriptor;
import com.torneno.object.quickapps.backend.QuickAppService;
import com.torneno.object.quickapps.cdt.CdtHelper;
import com.torneno.object.quickapps.operations.shared.CdtContextFacade;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.external.DataStore;
import com.torneno.type.external.DataStoreFactory;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.DataStoreConfigSecurityResolver;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedDataStoreConfigSecurityResolver;
import com.torneno.type.external.config.PersistedEntity;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class QuickAppsMetricsLogger {

  private static final Logger LOG = Logger.getLogger(QuickAppsMetricsLogger.class);
  /**
   * Built with page(0, 0); only the total count of each result is read.
   */
  private static final Query<TypedValue> DEFAULT_QUERY =
      TypedValueQuery.builder().page(0, 0).build();

  private final DataStoreConfigRepository dsConfigRepository;
  private final DataStoreFactory dsf;
  private final LegacyServiceProvider legacyServiceProvider;
  private final QuickAppService quickAppService;

  public QuickAppsMetricsLogger(
      DataStoreConfigRepository dsConfigRepository,
      DataStoreFactory dsf,
      LegacyServiceProvider legacyServiceProvider,
      QuickAppService quickAppService) {
    this.dsConfigRepository = dsConfigRepository;
    this.dsf = dsf;
    this.legacyServiceProvider = legacyServiceProvider;
    this.quickAppService = quickAppService;
  }

  public QuickAppsStats getQuickAppsStats() {
    List<QuickAppDescriptor> quickApps = quickAppService.getAllVisibleDescriptors(new PagingInfo(0, -1));
    int numberOfQuickAppsInMetrics = 0;
    // Both lists get one entry per app that succeeds, in the same order, so index i in each refers
    // to the same app.
    List<Integer> recordCounts = Lists.newArrayListWithCapacity(quickApps.size());
    List<Integer> activityCounts = Lists.newArrayListWithCapacity(quickApps.size());

    // The security resolver is built once and shared by every data store opened in the loop.
    DataStoreConfigSecurityResolver dscSecurityResolver = new PersistedDataStoreConfigSecurityResolver(legacyServiceProvider.getContentService());
    for (QuickAppDescriptor quickApp : quickApps) {
      // The try is per app, so any exception for one app is logged with its stack trace and the
      // loop moves on to the next.
      try {
        Application app = legacyServiceProvider.getApplicationService()
            .getApplicationByUuid(quickApp.getAppUuid());
        Set<String> uuids = app.getObjectsByType(Type.DATA_STORE);
        // Apps with no data store or with several are skipped, because there is no single store to
        // query.
        if (uuids.size() == 1) {
          PersistedDataStoreConfig dsc =
              dsConfigRepository.getLatestPublishedVersion(Iterables.getOnlyElement(uuids));

          // Names are rebuilt the way CdtHelper builds them when it creates the types. If an
          // entity was renamed afterwards, findEntityByName returns null and the app is skipped.
          String recordName = CdtContextFacade.getTitleCasedRecordNameAndSanitize(quickApp.getRecordName());
          PersistedEntity entityMain = dsc.findEntityByName(CdtHelper.sanitizeMainCdtName(recordName));
          PersistedEntity entityActivity = dsc.findEntityByName(CdtHelper.sanitizeChangeCdtName(recordName) + CdtHelper.CHANGE_CDT_APPENDIX);
          if (entityMain != null && entityActivity != null) {
            // The store is opened only once both entities are found, and it is closed in the
            // finally block even if a query throws.
            DataStore ds = dsf.getDataStore(dsc, dscSecurityResolver);
            Integer recordCount;
            Integer activityCount;
            try {
              // Each count runs in its own transaction, using the group service's cached
              // credentials.
              recordCount = ds.runInTransaction(() ->
                  ds.query(entityMain, DEFAULT_QUERY, "QA_Metrics_getAllRecords",
                      legacyServiceProvider.getGroupService().getCachedCredentials()))
                      .getTotalCount();
              activityCount = ds.runInTransaction(() ->
                  ds.query(entityActivity, DEFAULT_QUERY,
                    "QA_Metrics_getAllActivity",
                      legacyServiceProvider.getGroupService().getCachedCredentials()))
                      .getTotalCount();
            } finally {
              ds.close();
            }
            // The counter and both lists are updated only after both queries succeed, so the lists
            // stay the same length.
            numberOfQuickAppsInMetrics++;
            recordCounts.add(recordCount);
            activityCounts.add(activityCount);
          } else {
            LOG.info("Unable to log record or activity metrics for Quick App " + quickApp.getName()
              + " since the main or activity entity name has changed.");
          }
        } else {
          LOG.info("Unable to log record or activity metrics for Quick App " + quickApp.getName()
            + " since it does not have a single data store within the application.");
        }
      } catch (Exception e) {
        LOG.info("Unable to log record or activity metrics for Quick App " + quickApp.getName(), e);
      }
    }

    // numberOfQuickApps counts every descriptor, including skipped ones, while
    // numberOfQuickAppsInMetrics counts only those with counts.
    return QuickAppsStats.QuickAppsStatsBuilder.builder().numberOfQuickApps(quickApps.size())
        .numberOfQuickAppsInMetrics(numberOfQuickAppsInMetrics).recordCounts(recordCounts)
        .activityCounts(activityCounts).build();
  }
}
