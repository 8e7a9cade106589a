/*
 * Spring configuration that wires the object test-run services. TestJobService and the
 * TestServiceConfiguration loaded from ConfigurationFactory are shared by the cleanup runner, the
 * timeout runner, the queued-case supplier and the async runner. TestRunService is built from
 * every TestRunSupport bean found in the context and injected into the async runner along with the
 * job service and the supplier. The imported query and test-data configurations supply beans such
 * as the object and test-data services injected here.
 */
package com.torneno.object.test;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.object.AppianObjectService;
import com.torneno.object.async.AsyncRunService;
import com.torneno.object.query.ObjectQuerySpringConfig;
import com.torneno.object.test.conversion.ApplicationTestResultBuilder;
import com.torneno.object.test.runtime.AsyncTestRunner;
import com.torneno.object.test.runtime.PersistedTestResultDao;
import com.torneno.object.test.runtime.QueuedTestCaseDao;
import com.torneno.object.test.runtime.QueuedTestCaseSupplier;
import com.torneno.object.test.runtime.QueuedTestCaseTimeoutRunner;
import com.torneno.object.test.runtime.TestJobCleanupRunner;
import com.torneno.object.test.runtime.TestJobDao;
import com.torneno.object.test.runtime.TestJobService;
import com.torneno.object.test.runtime.TestJobServiceImpl;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.type.TypeService;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import static com.torneno.object.type.HasTypeIds.getUniqueTypeToSupportMapping;

@Configuration
@EnableTransactionManagement
@Import({ ObjectQuerySpringConfig.class, ObjectTestDataSpringConfig.class})
public class TestRunSpringConfig
{
  // Loaded through ConfigurationFactory rather than constructed, and exposed as a single bean so
  // every runner reads the same settings.
  @Bean
  public TestServiceConfiguration testServiceConfiguration() {
    return ConfigurationFactory.getConfiguration(TestServiceConfiguration.class);
  }

  @Bean
  public TestJobCleanupRunner testJobCleanupRunner(TestServiceConfiguration testServiceConfiguration,
                                                   TestJobService testJobService)
  {
    // The cleanup runner gets the shared settings and the same job service that creates and queues
    // jobs.
    return new TestJobCleanupRunner(testServiceConfiguration, testJobService);
  }

  @Bean
  public QueuedTestCaseTimeoutRunner queuedTestCaseTimeoutRunner(TestServiceConfiguration testServiceConfiguration,
                                                                 TestJobService testJobService,
                                                                 ServiceContextProvider scp)
  {
    // The timeout runner also receives the service context provider, in addition to the settings
    // and job service.
    return new QueuedTestCaseTimeoutRunner(testServiceConfiguration, testJobService, scp);
  }

  // The bean is named asyncTestService after this method, although its type is AsyncTestRunner;
  // this matters for lookups by name.
  @Bean
  public AsyncTestRunner asyncTestService(
      TestJobService testJobService,
      TestRunService testRunService,
      TestServiceConfiguration testServiceConfiguration,
      AsyncRunService asyncRunService,
      QueuedTestCaseSupplier queuedTestCaseSupplier,
      FeatureToggleConfiguration featureToggleConfiguration,
      ServiceContextProvider scp)
  {
    return new AsyncTestRunner(
        testJobService,
        testRunService,
        testServiceConfiguration,
        asyncRunService,
        queuedTestCaseSupplier,
        featureToggleConfiguration,
        scp);
  }

  @Bean
  public TestJobService testJobService(TestJobDao testJobDao, QueuedTestCaseDao queuedTestCaseDao,
      PersistedTestResultDao persistedTestResultDao, TestDataService testDataService, SecurityContextProvider scp,
      TypeService typeService) {
    // The job service is the one place that combines job, queued-case and result DAOs with test
    // data and type lookups, and every runner above depends on it.
    return new TestJobServiceImpl(testJobDao, queuedTestCaseDao, persistedTestResultDao, testDataService, scp, typeService);
  }

  // The Optional lets Spring inject an empty value when no TestRunSupport beans exist, instead of
  // failing the wiring.
  @Bean
  public TestRunService testRunService(Optional<List<TestRunSupport>> hasTestRunList,
                                       ServiceContextProvider serviceContextProvider,
                                       LegacyServiceProvider legacyServiceProvider,
                                       TestJobService testJobService,
                                       TestDataService testDataService,
                                       SecuredTestDataService securedTestDataService,
                                       AppianObjectService appianObjectService
  ) {
    // getUniqueTypeToSupportMapping turns the supports into a map keyed by type id. Its keys
    // decide which object types TestRunService can run and select.
    Map<Long, TestRunSupport> typeToTestRunSupportMapping = getUniqueTypeToSupportMapping(hasTestRunList);
    return new TestRunService(
        typeToTestRunSupportMapping,
        serviceContextProvider,
        legacyServiceProvider,
        testJobService,
        testDataService,
        securedTestDataService,
        appianObjectService
    );
  }

  // securedTestDataService.getSupportedTypes() is called once, when this bean is created, and its
  // result is handed to the builder.
  @Bean
  public ApplicationTestResultBuilder applicationTestResultBuilder(
      LegacyServiceProvider legacyServiceProvider,
      TypeService typeService,
      ServiceContextProvider serviceContextProvider,
      SecuredTestDataService securedTestDataService)
  {
    return new ApplicationTestResultBuilder(legacyServiceProvider, typeService, serviceContextProvider,
        securedTestDataService.getSupportedTypes());
  }

  @Bean
  public QueuedTestCaseSupplier queuedTestCaseSupplier(TestJobService testJobService,
                                                       TestServiceConfiguration testServiceConfiguration)
  {
    // Shares the same TestJobService and configuration as the runners above.
    return new QueuedTestCaseSupplier(testJobService, testServiceConfiguration);
  }
}
