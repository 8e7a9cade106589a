/*
 * Declares the Spring beans for object actions: the import, inspect and export reactions, the
 * save, read and delete support providers, the handler lookup and several action handlers. The
 * imported ix, activity, query, security, type and test data configurations supply the beans these
 * methods take as parameters. List parameters receive every bean of their element type in the
 * context, so providers are assembled from whatever supports and handlers are registered. Beans
 * are singletons by default, so the import export service and the import and inspect reactions
 * share one ImportFacade.
 */
package com.torneno.object.action;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.crypto.Cryptographer;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.ix.CoreTypeIxTypeMapping;
import com.torneno.ix.ExportFacade;
import com.torneno.ix.ImportExportServiceImpl;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.IxFolder;
import com.torneno.ix.activity.IxActivityService;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.graph.GraphCalculator;
import com.torneno.ix.spring.IxActivitySpringConfig;
import com.torneno.ix.spring.IxSpringConfig;
import com.torneno.object.AppianObjectServiceSelectionFacade;
import com.torneno.object.action.create.CloneActionHandler;
import com.torneno.object.action.create.CreateActionHandler;
import com.torneno.object.action.create.ObjectCloneSupport;
import com.torneno.object.action.create.ObjectSaveSupport;
import com.torneno.object.action.create.ObjectSaveSupportProvider;
import com.torneno.object.action.delete.ObjectDeleteSupport;
import com.torneno.object.action.delete.ObjectDeleteSupportProvider;
import com.torneno.object.action.read.ObjectReadSupport;
import com.torneno.object.action.read.ObjectReadSupportProvider;
import com.torneno.object.action.security.ConsolidatedSecurityService;
import com.torneno.object.action.security.GetEquivalentRoleMapSetsActionHandler;
import com.torneno.object.action.security.ObjectSecuritySpringConfig;
import com.torneno.object.query.ObjectQuerySpringConfig;
import com.torneno.object.test.ObjectTestDataSpringConfig;
import com.torneno.object.type.ObjectTypeSpringConfig;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.ix.ImportExportService;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.List;

import javax.inject.Named;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
  IxSpringConfig.class,
  IxActivitySpringConfig.class,
  ObjectQuerySpringConfig.class,
  ObjectSecuritySpringConfig.class,
  ObjectTypeSpringConfig.class,
  ObjectTestDataSpringConfig.class
})
public class ObjectActionSpringConfig {

  @Bean
  public ObjectSaveSupportProvider objectSaveSupportProvider(List<ObjectSaveSupport<?>> objectSaveSupportList) {
    // Built from every ObjectSaveSupport bean; createActionHandler below receives this provider.
    return ObjectSaveSupportProvider.buildFromList(objectSaveSupportList);
  }
  @Bean
  public ImportExportService importExportService(ServiceContextProvider serviceContextProvider,
      LegacyServiceProvider legacyServiceProvider, ImportFacade importFacade, IxActivityService ixActivityService,
      ExtendedDataTypeProvider extendedDataTypeProvider) {
    return new ImportExportServiceImpl(serviceContextProvider,legacyServiceProvider, importFacade, ixActivityService, extendedDataTypeProvider);
  }

  @Bean
  public ImportFacade importFacade(LegacyServiceProvider legacyServiceProvider,
      ServiceContextProvider serviceContextProvider, KeyStoreConfig keyStoreConfig) {
    // The facade gets the cryptographer for the encrypted-file key alias from the key store
    // config.
    return new ImportFacade(legacyServiceProvider, serviceContextProvider,keyStoreConfig.getCryptographer(Cryptographer.KeyAlias.ENCRYPTED_FILE));
  }

  @Bean
  public ImportReaction importReaction(LegacyServiceProvider legacyServiceProvider,
      ServiceContextProvider serviceContextProvider, CoreTypeIxTypeMapping coreTypeIxTypeMapping,
      ImportFacade importFacade, IxActivityService ixActivityService, ExtendedDataTypeProvider extendedDataProvider) {
    return new ImportReaction(legacyServiceProvider, serviceContextProvider, coreTypeIxTypeMapping, importFacade, ixActivityService, extendedDataProvider);
  }

  @Bean
  public InspectReaction inspectReaction(ServiceContextProvider serviceContextProvider, ImportFacade importFacade) {
    return new InspectReaction(serviceContextProvider, importFacade);
  }

  @Bean
  public ExportFacade exportFacade() {
    return new ExportFacade();
  }
  @Bean
  public ExportReaction exportReaction(AppianObjectServiceSelectionFacade appianObjectService,
      LegacyServiceProvider legacyServiceProvider, ServiceContextProvider serviceContextProvider,
      CoreTypeIxTypeMapping coreTypeIxTypeMapping, ExportFacade exportFacade, IxFolder ixFolder,
      IxActivityService ixActivityService, ExtendedDataTypeProvider extendedDataProvider) {
    // The export reaction receives only the IxFolder bean's id, read once when this bean is
    // created.
    return new ExportReaction(appianObjectService, legacyServiceProvider, serviceContextProvider,
        coreTypeIxTypeMapping, exportFacade, ixFolder.getId(), ixActivityService, extendedDataProvider);
  }

  @Bean
  public ObjectDeleteSupportProvider objectDeleteSupportProvider(List<ObjectDeleteSupport<?>> objectDeleteSupportList) {
    return ObjectDeleteSupportProvider.buildFromList(objectDeleteSupportList);
  }

  @Bean
  public ObjectActionProvider objectActionProvider(List<ActionHandlerWithName> objectActionList) {
    // Every ActionHandlerWithName bean is keyed by its action name. Two beans with the same name
    // make context startup fail in the immutable map builder.
    return ObjectActionProvider.buildFromList(objectActionList);
  }

  @Bean
  public CloneActionHandler cloneActionHandler(List<ObjectCloneSupport<?>> cloneObjectSupports) {
    // Built by the handler's static get from all ObjectCloneSupport beans.
    return CloneActionHandler.get(cloneObjectSupports);
  }

  @Bean
  public DependentsActionHandler dependentsActionHandler(ObjectRelationshipsService ors, @Named("ssGraphCalculator") GraphCalculator graphCalculator) {
    return new DependentsActionHandler(ors, graphCalculator);
  }

  @Bean
  public PrecedentsActionHandler precedentsActionHandler(ObjectRelationshipsService ors, @Named("ssGraphCalculator") GraphCalculator graphCalculator) {
    return new PrecedentsActionHandler(ors, graphCalculator);
  }

  @Bean
  public GetEquivalentRoleMapSetsActionHandler getEquivalentRoleMapSetsActionHandler(ConsolidatedSecurityService consolidatedSecurityService,
      LegacyServiceProvider legacyServiceProvider) {
    return new GetEquivalentRoleMapSetsActionHandler(consolidatedSecurityService, legacyServiceProvider);
    }

  @Bean
  public ObjectReadSupportProvider objectReadSupportProvider(List<ObjectReadSupport<?>> objectReadSupportList) {
    // Built from all ObjectReadSupport beans, in the same way as the save and delete providers.
    return ObjectReadSupportProvider.buildFromList(objectReadSupportList);
  }

  @Bean
  public CreateActionHandler createActionHandler(ObjectSaveSupportProvider objectSaveSupportProvider, ConsolidatedSecurityService consolidatedSecurityService,
      LegacyServiceProvider legacyServiceProvider, ServiceContextProvider serviceContextProvider) {
    // Combines the save-support provider defined above with the security, legacy service and
    // service context beans.
    return new CreateActionHandler(objectSaveSupportProvider, consolidatedSecurityService, legacyServiceProvider, serviceContextProvider);
  }

}
