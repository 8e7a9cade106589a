package com.torneno.ix.spring;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.ix.CoreTypeIxTypeMapping;
import com.torneno.ix.DatatypeImpactAnalysisFacade;
import com.torneno.ix.ExportFacade;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.IxFolder;
import com.torneno.ix.UpdateDatatypeImpactsFacade;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.graph.GraphCalculator;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.type.ExtendedTypeService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The import/export and analysis beans. The engines they run on (the {@link BinderFacade}, the
 * {@link ObjectRelationshipsService} and the transport engine) come from elsewhere in the context.
 */
@Configuration
public class IxSpringConfig {
  /**
   * Spring builds each of the five beans by calling its method with the beans it needs, matched by
   * parameter type. ixFolder is both a bean and an input of updateDatatypeImpactsFacade. The
   * binder, the relationship service, the type service, the export and import facades and both
   * providers must already exist elsewhere in the context.
   */
  @Bean
  public CoreTypeIxTypeMapping coreTypeIxTypeMapping() {
    // Has no dependencies, so Spring can create it first.
    return new CoreTypeIxTypeMapping();
  }

  @Bean
  public IxFolder ixFolder(LegacyServiceProvider legacyServiceProvider) {
    return new IxFolder(legacyServiceProvider);
  }

  /**
   * The bean is named ssGraphCalculator after the method. It shares the context's BinderFacade,
   * which binds uuids to local ids before edges are built.
   */
  @Bean
  public GraphCalculator ssGraphCalculator(BinderFacade binderFacade) {
    return new GraphCalculator(binderFacade);
  }

  @Bean
  public DatatypeImpactAnalysisFacade datatypeImpactAnalysisFacade(
    ObjectRelationshipsService objectRelationshipsService, BinderFacade binderFacade,
    ExtendedTypeService extendedTypeService) {
    // Receives the relationship index, the binder and the extended type service.
    return new DatatypeImpactAnalysisFacade(objectRelationshipsService, binderFacade, extendedTypeService);
  }

  @Bean
  public UpdateDatatypeImpactsFacade updateDatatypeImpactsFacade(ExportFacade exportFacade, ImportFacade importFacade,
    LegacyServiceProvider legacyServiceProvider, ServiceContextProvider serviceContextProvider, IxFolder ixFolder) {
    // ixFolder here is the bean declared above, so this facade and any other user of IxFolder work
    // with the same instance.
    return new UpdateDatatypeImpactsFacade(exportFacade, importFacade, legacyServiceProvider, serviceContextProvider,
      ixFolder);
  }
}
