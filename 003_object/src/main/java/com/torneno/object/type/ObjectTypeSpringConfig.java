/*
 * Declares the Spring beans that handle each object type, along with a content creation helper,
 * taking the services they need from the imported legacy-services and quick-apps configurations.
 * Spring resolves each factory method's parameters from the context by type, so every object type
 * gets its services injected rather than looking them up itself. The helper bean is built here and
 * passed to the constant object type.
 */
package com.torneno.object.type;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.object.action.create.ContentCreateHelper;
import com.torneno.object.action.create.DatatypeObjectType;
import com.torneno.object.quickapps.QuickAppsSpringConfig;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.user.service.UserService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tempo.rdbms.FeedService;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.config.xsd.DatatypeXsdSchemaUpdateProcessor;
import com.torneno.uicontainer.service.UiContainerService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The imported configurations must supply the services that the factory methods below ask for,
 * such as the legacy service provider.
 */
@Configuration
@Import({ AppianLegacyServicesSpringConfig.class, QuickAppsSpringConfig.class })
public class ObjectTypeSpringConfig {

  @Bean
  public ContentCreateHelper contentCreateHelper() {
    return new ContentCreateHelper();
  }

  // Built through the static get factory of ContentObjectType rather than a constructor.
  @Bean
  public ContentObjectType contentObjectType(LegacyServiceProvider legacyServiceProvider, TypeService typeService) {
    return ContentObjectType.get(legacyServiceProvider, typeService);
  }

  @Bean
  public DatatypeObjectType datatypeObjectType(ExtendedTypeService extendedTypeService,
      DatatypeXsdSchemaUpdateProcessor dtXsdSchemaUpdateProcessor, ServiceContextProvider serviceContextProvider) {
    return new DatatypeObjectType(extendedTypeService, dtXsdSchemaUpdateProcessor, serviceContextProvider);
  }

  // The contentCreateHelper parameter is resolved to the helper bean declared above, which is a
  // singleton under Spring's default scope.
  @Bean
  public ConstantObjectType constantObjectType(TypeService typeService, LegacyServiceProvider legacyServiceProvider,
      ContentCreateHelper contentCreateHelper) {
    return new ConstantObjectType(typeService, legacyServiceProvider, contentCreateHelper);
  }

  // The bean is named after this method, tempoFeedObjectType, not after the class.
  @Bean
  public FeedObjectType tempoFeedObjectType(FeedService feedService, TypeService typeService, UserService userService,
      SecurityContextProvider securityContextProvider) {
    return new FeedObjectType(feedService, typeService, userService, securityContextProvider);
  }

  @Bean
  public FreeformRuleObjectType freeformRuleObjectType(LegacyServiceProvider legacyServiceProvider,
      ServiceContextProvider serviceContextProvider) {
    return new FreeformRuleObjectType(legacyServiceProvider, serviceContextProvider);
  }

  // Fails at context startup if any of the three services is absent, since the GroupObjectType
  // constructor rejects nulls.
  @Bean
  public GroupObjectType groupObjectType(TypeService typeService, ExtendedGroupService groupService,
      ServiceContextProvider serviceContextProvider) {
    return new GroupObjectType(typeService, groupService, serviceContextProvider);
  }

  @Bean
  public ProcessReportObjectType processReportObjectType(TypeService typeService,
      LegacyServiceProvider legacyServiceProvider) {
    return new ProcessReportObjectType(typeService, legacyServiceProvider);
  }

  @Bean
  public UiContainerObjectType uiContainerObjectType(TypeService typeService, UiContainerService uiContainerService,
      SecurityContextProvider securityContextProvider) {
    return new UiContainerObjectType(typeService, uiContainerService, securityContextProvider);
  }
}
