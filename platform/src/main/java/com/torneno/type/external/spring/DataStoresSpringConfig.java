/*
 * Declares three Spring beans, each built from beans the context already holds. The content
 * service feeds the configuration repository, the type service feeds the provider of data type
 * models, and the data source and its transaction manager feed the data source manager. Under
 * Spring's default singleton scope, each method runs once per context.
 */
package com.torneno.type.external.spring;

import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.DataStoreConfigRepositoryImpl;
import com.torneno.type.model.DatatypeModelRepositoryProvider;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The data store beans: the configuration repository, the data type models and the primary data
 * source's manager, whose tables hold the data stores' entities.
 */
@Configuration
public class DataStoresSpringConfig {

  @Bean
  public DataStoreConfigRepository dataStoreConfigRepository(ContentService contentService) {
    return new DataStoreConfigRepositoryImpl(contentService);
  }

  @Bean
  public DatatypeModelRepositoryProvider datatypeModelRepositoryProvider(TypeService typeService) {
    return new DatatypeModelRepositoryProvider(typeService);
  }

  /**
   * Both the DataSource and the PlatformTransactionManager must already be defined in the context,
   * or this bean cannot be created.
   */
  @Bean
  public DataSourceManager dataSourceManager(DataSource dataSource, PlatformTransactionManager transactionManager) {
    return new DataSourceManager(dataSource, transactionManager);
  }
}
