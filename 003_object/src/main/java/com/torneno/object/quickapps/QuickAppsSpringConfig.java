/*
 * Wires the quick-app feature into a Spring context by declaring its converters, generation steps,
 * deletion support, metrics logger and a shared service bundle as beans. Spring creates each bean
 * once, in dependency order, and passes it by type into every method that declares a matching
 * parameter. Some beans are also inputs to other beans here: the converter chains feed the bundle,
 * and the deleter is used both by the bundle and by the delete reaction. Collaborators without a
 * bean method here are resolved from the rest of the context, including anything registered by the
 * imported data-store configuration.
 */
package com.torneno.object.quickapps;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.convert.quickapp.QuickAppConverter;
import com.torneno.convert.quickapp.QuickAppConverterImpl;
import com.torneno.convert.quickapp.QuickAppDtoConverter;
import com.torneno.convert.quickapp.QuickAppDtoConverterImpl;
import com.torneno.convert.quickapp.QuickAppFieldConfigConverter;
import com.torneno.convert.quickapp.QuickAppFieldConfigConverterImpl;
import com.torneno.convert.quickapp.QuickAppFieldConfigDtoConverter;
import com.torneno.convert.quickapp.QuickAppFieldConfigDtoConverterImpl;
import com.torneno.convert.quickapp.QuickAppFieldConverter;
import com.torneno.convert.quickapp.QuickAppFieldConverterImpl;
import com.torneno.convert.quickapp.QuickAppFieldDtoConverter;
import com.torneno.convert.quickapp.QuickAppFieldDtoConverterImpl;
import com.torneno.object.quickapps.backend.QuickAppDao;
import com.torneno.object.quickapps.backend.QuickAppService;
import com.torneno.object.quickapps.backend.QuickAppServiceImpl;
import com.torneno.object.quickapps.cdt.CdtBuilderFactory;
import com.torneno.object.quickapps.dataMetrics.QuickAppsMetricsLogger;
import com.torneno.object.quickapps.dataStore.DataStoreEntityConstantsCreationStep;
import com.torneno.object.quickapps.dataStore.DataStoreEntityWriteValuesStep;
import com.torneno.object.quickapps.group.QuickAppGroupCreationStep;
import com.torneno.object.quickapps.interfaces.DynamicInterfaceSnippetGenerator;
import com.torneno.object.quickapps.interfaces.InterfaceGenerationStep;
import com.torneno.object.quickapps.interfaces.TemplateImporter;
import com.torneno.record.data.RecordService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.ui.TempoUriGenerator;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.user.service.UserService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.GroupTypeService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tempo.rdbms.FeedService;
import com.torneno.tempo.rdbms.RdbmsFeedSourceProvider;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.config.xsd.DatatypeXsdSchemaWriter;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.spring.DataStoresSpringConfig;
import com.torneno.type.external.teneoimpl.TeneoDataStoreFactory;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.uicontainer.service.TaskReportService;
import com.torneno.uicontainer.service.TempoReportService;
import com.torneno.uicontainer.service.UiContainerService;
import com.torneno.uicontainer.service.UiContainerUniqueUrlStubGenerator;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The import makes the data-store configuration's beans, such as the store config repository,
 * available to the methods below without declaring them here.
 */
@Configuration
@Import({DataStoresSpringConfig.class})
public class QuickAppsSpringConfig {
    // Gathers 24 collaborators into one immutable bundle so the object type needs a single
    // constructor argument. Each parameter goes to exactly one builder setter. The process design
    // service is chosen by the bean name processDesignService, not only by type. The security
    // GroupService is written fully qualified because the personalization GroupService is also
    // imported under the same simple name. The fieldConverter parameter is the DTO field
    // converter, not the plain QuickAppFieldConverter.
    @Bean
    public QuickAppServices quickAppServices(CdtBuilderFactory cdtBuilderFactory,
                                             DataStoreConfigRepository repository,
                                             DatatypeModelRepositoryProvider dtmRepoProvider,
                                             ExtendedGroupService extendedGroupService,
                                             GroupService groupService,
                                             GroupTypeService groupTypeService,
                                             LegacyServiceProvider legacyServiceProvider,
                                             @Qualifier(value = "processDesignService") ProcessDesignService processDesignService,
                                             QuickAppService quickAppService,
                                             com.torneno.security.user.service.GroupService securityGroupService,
                                             ServiceContextProvider serviceContextProvider,
                                             QuickAppDeleter quickAppDeleter,
                                             ExtendedTypeService typeService,
                                             UiContainerUniqueUrlStubGenerator uniqueReportUrlStubGenerator,
                                             RecordTypeService recordTypeService,
                                             RecordService recordService,
                                             QuickAppFieldDtoConverter fieldConverter,
                                             QuickAppConverter quickAppConverter,
                                             QuickAppDtoConverter quickAppDtoConverter,
                                             UserService userService,
                                             FeedService feedService,
                                             RdbmsFeedSourceProvider feedSourceProvider,
                                             TempoUriGenerator uriGenerator,
                                             UiContainerService uiContainerService){
        // Setter names do not always match parameter names, for example
        // uniqueReportUrlStubGenerator goes to uiContainerUrlStubGenerator and uriGenerator goes
        // to tempoUriGenerator. When adding a dependency, check the setter name rather than the
        // parameter name.
        return QuickAppServices.builder()
                .cdtBuilderFactory(cdtBuilderFactory)
            .dataStoreConfigRepository(repository)
            .datatypeModelRepositoryProvider(dtmRepoProvider)
            .extendedGroupService(extendedGroupService)
            .groupService(groupService)
            .groupTypeService(groupTypeService)
            .legacyServiceProvider(legacyServiceProvider)
            .processDesignService(processDesignService)
            .quickAppDeleter(quickAppDeleter)
            .quickAppService(quickAppService)
            .securityGroupService(securityGroupService)
            .serviceContextProvider(serviceContextProvider)
            .typeService(typeService)
            .uiContainerUrlStubGenerator(uniqueReportUrlStubGenerator)
            .recordTypeService(recordTypeService)
            .recordService(recordService)
            .fieldConverter(fieldConverter)
            .quickAppConverter(quickAppConverter)
            .quickAppDtoConverter(quickAppDtoConverter)
            .userService(userService)
            .feedService(feedService)
            .feedSourceProvider(feedSourceProvider)
            .tempoUriGenerator(uriGenerator)
            .uiContainerService(uiContainerService)
            .build();
    }

    // Takes the whole bundle, so this bean can only be built once all 24 bundled dependencies are
    // available.
    @Bean
    public QuickAppObjectType quickAppObjectType(QuickAppServices quickAppServices) {
        return new QuickAppObjectType(quickAppServices);
    }

    // The one QuickAppService instance created here is injected into the bundle, the deleter and
    // the metrics logger, so all three work through the same DAO.
    @Bean
    public QuickAppService quickAppService(QuickAppDao dao) {
        return new QuickAppServiceImpl(dao);
    }

    // Pairs the extended type service with an XSD schema writer, so the factory has both the type
    // service and a schema writer to work with.
    @Bean
    public CdtBuilderFactory cdtBuilderFactory(ExtendedTypeService extendedTypeService, DatatypeXsdSchemaWriter datatypeXsdSchemaWriter) {
        return new CdtBuilderFactory(extendedTypeService, datatypeXsdSchemaWriter);
    }

    // The bean id is the method name exactly as spelled, so any lookup by name must use that
    // spelling. Renaming the method changes the id.
    @Bean
    public DataStoreEntityConstantsCreationStep dataStoreEntityContantsCreationStep(LegacyServiceProvider legacyServiceProvider,
                                                                                    DataStoreConfigRepository repository,
                                                                                    DatatypeModelRepositoryProvider dtmRepoProvider) {
        return new DataStoreEntityConstantsCreationStep(legacyServiceProvider, repository, dtmRepoProvider);
    }

    // Registered under the id interfaceGenerator. It receives the snippet generator bean declared
    // below.
    @Bean
    public InterfaceGenerationStep interfaceGenerator(DynamicInterfaceSnippetGenerator dynamicInterfaceSnippetGenerator) {
        return new InterfaceGenerationStep(dynamicInterfaceSnippetGenerator);
    }

    // Needs only the service context provider.
    @Bean
    public TemplateImporter templateImporter(ServiceContextProvider svcCtxProvider) {
        return new TemplateImporter(svcCtxProvider);
    }

    // Has no dependencies, so it can be built before anything else that needs it.
    @Bean
    public DynamicInterfaceSnippetGenerator dynamicInterfaceSnippetGenerator() {
        return new DynamicInterfaceSnippetGenerator();
    }

    // The DTO converter chain runs three levels deep: this bean uses the field DTO converter,
    // which uses the field config DTO converter. Spring builds them innermost first.
    @Bean
    public QuickAppDtoConverter quickAppDtoConverter(QuickAppFieldDtoConverter fieldConverter) {
        return new QuickAppDtoConverterImpl(fieldConverter);
    }

    // Middle link of the DTO chain. It is also injected directly into the bundle as its
    // fieldConverter.
    @Bean
    public QuickAppFieldDtoConverter quickAppFieldDtoConverter(QuickAppFieldConfigDtoConverter configConverter) {
        return new QuickAppFieldDtoConverterImpl(configConverter);
    }

    // Innermost link of the DTO chain, with no dependencies.
    @Bean
    public QuickAppFieldConfigDtoConverter quickAppFieldConfigDtoConverter() {
        return new QuickAppFieldConfigDtoConverterImpl();
    }

    // The non-DTO chain mirrors the DTO chain but also needs type and group lookups. The type
    // service goes to all three levels, while the group services are used only at this top level.
    @Bean
    public QuickAppConverter quickAppConverter(QuickAppFieldConverter fieldConverter,
                                               TypeService typeService,
                                               GroupService groupService,
                                               ExtendedGroupService extendedGroupService) {
        return new QuickAppConverterImpl(fieldConverter, typeService, groupService, extendedGroupService);
    }

    // Middle link of the non-DTO chain. It gets the same TypeService bean as its parent and its
    // child.
    @Bean
    public QuickAppFieldConverter quickAppFieldConverter(TypeService typeService,
                                                         QuickAppFieldConfigConverter configConverter) {
        return new QuickAppFieldConverterImpl(typeService, configConverter);
    }

    // Innermost link of the non-DTO chain, needing only the type service.
    @Bean
    public QuickAppFieldConfigConverter quickAppFieldConfigConverter(TypeService typeService) {
        return new QuickAppFieldConfigConverterImpl(typeService);
    }

    // Takes both the personalization group services and the security group service, with the user
    // service and a service context provider. The security GroupService is again written fully
    // qualified to avoid the name clash.
    @Bean
    public QuickAppGroupCreationStep quickAppGroupCreationStep(GroupTypeService groupTypeService,
                                                               GroupService groupService,
                                                               com.torneno.security.user.service.GroupService securityGroupService,
                                                               UserService securityUserService,
                                                               ServiceContextProvider scp) {
        return new QuickAppGroupCreationStep(groupTypeService, groupService, securityGroupService, securityUserService, scp);
    }

    // A single deleter instance is shared by the service bundle and by the delete reaction below.
    // This method's parameters follow a different order from the constructor call.
    @Bean
    public QuickAppDeleter quickAppDeleter(TypeService typeService,
                                           QuickAppService quickAppService,
                                           ServiceContextProvider serviceContextProvider,
                                           LegacyServiceProvider legacyServiceProvider,
                                           RecordTypeService recordTypeService,
                                           ProcessDesignService processDesignService,
                                           DataStoreConfigRepository dataStoreConfigRepository,
                                           DatatypeModelRepositoryProvider dtmRepoProvider,
                                           ExtendedGroupService extendedgroupService,
                                           SecurityContextProvider securityContextProvider,
                                           UserService userService,
                                           FeedService feedService,
                                           TempoReportService tempoReportService,
                                           TaskReportService taskReportService) {
        // Constructor arguments are matched by position, not by name, and quickAppService comes
        // eighth here even though it is the second parameter above. Any change to the constructor
        // must keep this order aligned with its signature.
        return new QuickAppDeleter(typeService,
                legacyServiceProvider,
                recordTypeService,
                processDesignService,
                dataStoreConfigRepository,
                dtmRepoProvider,
                extendedgroupService,
                quickAppService,
                serviceContextProvider,
                securityContextProvider,
                userService,
                feedService,
                tempoReportService,
                taskReportService);
    }

    // Hands the shared deleter to the reaction, so deletions started from either path go through
    // the same instance.
    @Bean
    public QuickAppDeleteReaction quickAppDeleteReaction(QuickAppDeleter quickAppDeleter) {
        return new QuickAppDeleteReaction(quickAppDeleter);
    }

    // Needs only the legacy service provider and the datatype model repository provider, and not
    // the data store config repository that the constants step uses.
    @Bean
    public DataStoreEntityWriteValuesStep dataStoreEntityWriteValuesStep(LegacyServiceProvider legacyServiceProvider,
                                                                                    DatatypeModelRepositoryProvider datatypeModelRepositoryProvider) {
        return new DataStoreEntityWriteValuesStep(legacyServiceProvider, datatypeModelRepositoryProvider);
    }

    // Besides the four injected beans, this method builds one extra collaborator by hand.
    @Bean
    public QuickAppsMetricsLogger quickAppsMetricsLogger(DataStoreConfigRepository dsConfigRepository,
                                                         DatatypeModelRepositoryProvider datatypeModelRepositoryProvider,
                                                         LegacyServiceProvider legacyServiceProvider,
                                                         QuickAppService quickAppService) {
        // get() is called once, when this bean is created, and its result is passed to the
        // factory's constructor. The factory is a plain local object, not a bean, so no other bean
        // can inject or share it.
        TeneoDataStoreFactory teneoDataStoreFactory = new TeneoDataStoreFactory(datatypeModelRepositoryProvider.get());
        // Passes the hand-built factory in second position, between the config repository and the
        // legacy provider, to match the logger's constructor order.
        return new QuickAppsMetricsLogger(dsConfigRepository, teneoDataStoreFactory, legacyServiceProvider, quickAppService);
    }
}
