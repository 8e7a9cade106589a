package com.torneno.standin.content;

import com.torneno.applications.ExtendedApplicationService;
import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.content.ExtendedContentService;
import com.torneno.object.test.TestDataService;
import com.torneno.rules.RulesConfig;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.collaboration.KnowledgeCenterService;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.Function;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in wiring of the content engine and the application store: their beans, their
 * registrations in the ServiceLocator (by name and by interface, each bound to the caller's
 * service context) and the rules root in the rules configuration. Reads the setting
 * {@code content.documents.dir} (default: a new temporary directory) for the documents' files.
 */
@Configuration
public class ContentStandInSpringConfig {

  @Bean
  public ContentStore contentStandInStore(@Qualifier("settings") Properties settings,
    ObjectProvider<TestDataService> testDataService) throws IOException {
    String dir = settings.getProperty("content.documents.dir");
    File documents = dir != null ? new File(dir) : Files.createTempDirectory("documents").toFile();
    documents.mkdirs();
    ContentStore store = new ContentStore(documents, testDataService::getIfAvailable);
    ConfigObjectRepository.getConfigObject(RulesConfig.class).setRulesRootId(store.getRulesRootId());
    return store;
  }

  /**
   * Registers the services in the ServiceLocator before any bean is made, as beans look them up
   * when built (the import/export folder); the store is made on the first lookup.
   */
  @Bean
  public static BeanFactoryPostProcessor contentStandInLocator() {
    return beanFactory -> {
      Function<ServiceContext, ContentServiceStandIn> content =
        sc -> new ContentServiceStandIn(beanFactory.getBean(ContentStore.class), sc);
      Function<ServiceContext, ApplicationServiceStandIn> applications =
        sc -> new ApplicationServiceStandIn(beanFactory.getBean(ContentStore.class), sc);
      ServiceLocator.register("extended-content-service", content);
      ServiceLocator.register(ContentService.class, content);
      ServiceLocator.register(ExtendedContentService.class, content);
      ServiceLocator.register(KnowledgeCenterService.class, content);
      ServiceLocator.register("extended-application-service", applications);
      ServiceLocator.register(ApplicationService.class, applications);
      ServiceLocator.register(ExtendedApplicationService.class, applications);
    };
  }

  /** The content service acting for the signed-in user. */
  @Bean
  public ContentServiceStandIn contentStandInService(ContentStore store) {
    return new ContentServiceStandIn(store, null);
  }

  /** The application service acting for the signed-in user. */
  @Bean
  public ApplicationServiceStandIn applicationStandInService(ContentStore store) {
    return new ApplicationServiceStandIn(store, null);
  }
}
