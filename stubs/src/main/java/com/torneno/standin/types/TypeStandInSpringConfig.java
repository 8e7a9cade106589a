// Declares the stand-ins of the type engine and the data source registry, and the program's XSD
// beans that work through them.
package com.torneno.standin.types;

import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.config.xsd.DatatypeImportFacade;
import com.torneno.type.config.xsd.DatatypeXsdSchemaRetriever;
import com.torneno.type.config.xsd.DatatypeXsdSchemaUpdateProcessor;
import com.torneno.type.config.xsd.DatatypeXsdSchemaWriter;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The type engine (the TypeService, ExtendedTypeService and ExtendedDataTypeProvider bean, also
 * registered in the ServiceLocator under TypeService and ExtendedTypeService), the data source
 * service over the program's DataSource, and the XSD import, writing and reading beans.
 */
@Configuration
public class TypeStandInSpringConfig {

  @Bean
  public TypeEngine typeEngine() {
    TypeEngine engine = new TypeEngine();
    ServiceLocator.register(TypeService.class, engine::forContext);
    ServiceLocator.register(ExtendedTypeService.class, engine::forContext);
    return engine;
  }

  @Bean
  public DataSourceService dataSourceService(DataSource dataSource) {
    return new DataSourceStandIn(dataSource);
  }

  @Bean
  public DatatypeImportFacade datatypeImportFacade(ExtendedTypeService typeService,
    ServiceContextProvider serviceContextProvider) {
    return new DatatypeImportFacade(typeService, serviceContextProvider);
  }

  @Bean
  public DatatypeXsdSchemaWriter datatypeXsdSchemaWriter(ExtendedTypeService typeService,
    ServiceContextProvider serviceContextProvider) {
    return new DatatypeXsdSchemaWriter(typeService, serviceContextProvider);
  }

  @Bean
  public DatatypeXsdSchemaRetriever datatypeXsdSchemaRetriever(TypeService typeService) {
    return new DatatypeXsdSchemaRetriever(typeService);
  }

  @Bean
  public DatatypeXsdSchemaUpdateProcessor datatypeXsdSchemaUpdateProcessor(TypeService typeService) {
    return new DatatypeXsdSchemaUpdateProcessor(typeService);
  }
}
