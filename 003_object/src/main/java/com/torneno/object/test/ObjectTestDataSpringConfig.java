/*
 * Spring configuration for test data, with transaction management on and the persistence and
 * legacy-service configurations imported. TestDataServiceImpl is built from the DAO, the type
 * service and the storage adapter. The secured service is built from a type-id map of
 * TestDataSupport beans. The save and get action handlers both receive that same secured service
 * bean.
 */
package com.torneno.object.test;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.AppianPersistenceSpringConfig;
import com.torneno.object.type.HasTypeIds;
import com.torneno.suiteapi.type.TypeService;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@Import({AppianPersistenceSpringConfig.class, AppianLegacyServicesSpringConfig.class})
public class ObjectTestDataSpringConfig {

  @Bean
  public TestDataService testDataService(
      TypeService typeService,
      PersistedTestDataDao persistedTestDataDao,
      TestDataStorageAdapter testDataStorageAdapter) {
    return new TestDataServiceImpl(persistedTestDataDao, typeService, testDataStorageAdapter);
  }

  @Bean
  public SecuredTestDataService securedTestDataService(Optional<List<TestDataSupport>> hasTestDataList){
    // The Optional wrapper lets the context start even when no TestDataSupport beans exist. The
    // secured service receives only the map produced by HasTypeIds.getUniqueTypeToSupportMapping,
    // not the list itself.
    Map<Long, TestDataSupport> typeToTestSupportMapping = HasTypeIds.getUniqueTypeToSupportMapping(hasTestDataList);
    return new SecuredTestDataService(typeToTestSupportMapping);
  }

  @Bean
  public SaveTestDataHandler saveTestDataHandler(SecuredTestDataService securedTestDataService){
    return new SaveTestDataHandler(securedTestDataService);
  }

  @Bean
  public GetTestDataHandler getTestDataHandler(SecuredTestDataService securedTestDataService){
    return new GetTestDataHandler(securedTestDataService);
  }

  @Bean
  public TestDataStorageAdapter testDataStorageAdapter(TypeService typeService){
    return new TestDataStorageAdapter(typeService);
  }

}
