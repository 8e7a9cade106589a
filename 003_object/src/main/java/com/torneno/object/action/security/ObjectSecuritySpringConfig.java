/*
 * Spring configuration that defines two beans. The first is the provider of role map collectors
 * and transformers, built from platform services and every ObjectSecuritySupport bean. The second
 * is the consolidated security service, which takes that provider. Spring creates the provider
 * first because the service bean method asks for it as a parameter.
 */
package com.torneno.object.action.security;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.object.query.ObjectQuerySupportProvider;
import com.torneno.record.service.RecordTypeService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tempo.rdbms.FeedService;
import com.torneno.uicontainer.service.UiContainerService;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ObjectSecuritySpringConfig {

  @Bean
  public ConsolidatedSecurityService consolidatedSecurityService(
      RoleMapCollectorAndTransformerMapProvider roleMapCollectorAndTransformerMapProvider,
      ServiceContextProvider serviceContextProvider,
      ObjectQuerySupportProvider objectQuerySupportProvider) {
    // The service receives the provider, the service context source and the object query support,
    // and nothing else.
    return new ConsolidatedSecurityServiceImpl(
        roleMapCollectorAndTransformerMapProvider,
        serviceContextProvider,
        objectQuerySupportProvider);
  }

  /**
   * The List parameter is filled by Spring with every ObjectSecuritySupport bean in the context.
   * The qualifier picks the bean named processDesignService when several ProcessDesignService
   * beans exist.
   */
  @Bean
  public RoleMapCollectorAndTransformerMapProvider roleMapCollectorAndTransformerMapProvider(
      LegacyServiceProvider legacyServiceProvider,
      @Qualifier("processDesignService") ProcessDesignService pds,
      FeedService feedService,
      RecordTypeService recordTypeService,
      UiContainerService uiContainerService,
      TypeService typeService,
      List<ObjectSecuritySupport> objectSecuritySupportList) {
    return new RoleMapCollectorAndTransformerMapProvider(
        legacyServiceProvider,
        pds,
        feedService,
        recordTypeService,
        uiContainerService,
        typeService,
        objectSecuritySupportList);
  }

}
