/*
 * Wires the object query layer as Spring beans: five engine-backed ObjectQuerySupport beans, each
 * built by EngineBackedQueryExecutor.get from a query key, a service name, the object type names
 * it answers for and a map from Ref class to type id, plus one entity-backed support that wraps
 * the EntityObjectType beans. Spring gathers the ObjectQuerySupport beans into the list handed to
 * ObjectQuerySupportProvider, so declaring another bean of that type is enough to add it there.
 * The record, tempo report, task report and web API entity types share FILTER_VISITOR_COMMON,
 * while the feed type gets its own visitor.
 */
package com.torneno.object.query;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.content.ContentType;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectService;
import com.torneno.object.AppianObjectServiceInjectableImpl;
import com.torneno.object.AppianObjectServiceSelectionFacade;
import com.torneno.object.EntitySelectionExecutor;
import com.torneno.object.ref.ContentRef;
import com.torneno.object.selector.Transform;
import com.torneno.object.transform.PropertiesToDictionaryTransformer;
import com.torneno.object.type.SiteObjectType;
import com.torneno.rdbms.datasource.DataSourceObjectType;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.record.domain.RecordType;
import com.torneno.record.service.RecordTypeService;
import com.torneno.security.external.object.ExternalSystemObjectType;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.security.user.service.UserService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.sites.SiteTemplate;
import com.torneno.sites.backend.SiteTemplateService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tempo.rdbms.FeedService;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.refs.ApplicationRefImpl;
import com.torneno.type.refs.DatatypeRefImpl;
import com.torneno.type.refs.FeedRefImpl;
import com.torneno.type.refs.GroupRefImpl;
import com.torneno.type.refs.GroupTypeRefImpl;
import com.torneno.type.refs.PortalPageRefImpl;
import com.torneno.type.refs.ProcessModelFolderRefImpl;
import com.torneno.type.refs.ProcessModelRefImpl;
import com.torneno.type.refs.ProcessRefImpl;
import com.torneno.type.refs.RecordTypeRefImpl;
import com.torneno.type.refs.Ref;
import com.torneno.type.refs.XmlUiContainerRefAdapter;
import com.torneno.type.refs.XmlWebApiRefAdapter;
import com.torneno.uicontainer.TaskReport;
import com.torneno.uicontainer.TempoReport;
import com.torneno.uicontainer.service.TaskReportService;
import com.torneno.uicontainer.service.TempoReportService;
import com.torneno.webapi.WebApi;
import com.torneno.webapi.WebApiService;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ObjectQuerySpringConfig {

  /**
   * The selection facade bean below wraps this service, so there is one AppianObjectService built
   * on the ServiceContextProvider for both.
   */
  @Bean
  public AppianObjectService appianObjectService(ServiceContextProvider serviceContextProvider) {
    return new AppianObjectServiceInjectableImpl(serviceContextProvider);
  }

  @Bean
  public AppianObjectServiceSelectionFacade appianObjectServiceSelectionFacade(AppianObjectService appianObjectService) {
    return new AppianObjectServiceSelectionFacade(appianObjectService);
  }

  /**
   * Spring fills this list with every ObjectQuerySupport bean in the context, including the
   * engine-backed and entity-backed ones declared here, and the provider keeps that collection
   * reference as it is.
   */
  @Bean
  public ObjectQuerySupportProvider objectQuerySupportProvider(List<ObjectQuerySupport> objectQuerySupportList) {
    return new ObjectQuerySupportProvider(objectQuerySupportList);
  }

  @Bean
  public ObjectQuerySupport contentQuerySupport(ServiceContextProvider scp) {
    // Keys are Ref classes and values are type ids, so a map like this holds at most one type id
    // for each Ref class.
    Map<Class<? extends Ref<?, ?>>, Long> typeIdRefClassMapping = Maps.newHashMap();

    for (Long typeId : ContentType.getContentDatatypeIds()) {
      typeIdRefClassMapping.put(ContentRef.class, typeId);
    }
    //add application (non-content-datatype) entity to the content types (all backed by extended-content-service).
    typeIdRefClassMapping.put(ApplicationRefImpl.class, AppianTypeLong.APPLICATION);

    // Unlike the other engine-backed supports, this call also passes the content datatype id
    // collection as a separate argument alongside the Ref class map.
    return EngineBackedQueryExecutor.get(Transform.ObjectQueryKey.CONTENT, "extended-content-service",
      ImmutableSet.of("application", "knowledgeFolder", "customContent", "rule", "interface", "query", "decisionTable",
        "datastore", "ruleFolder", "document", "decisionTable", "contentItem", "constant", "community", "kc"),
      typeIdRefClassMapping, ContentType.getContentDatatypeIds(), scp);
  }

  @Bean
  public ObjectQuerySupport personalizationQuerySupport(ServiceContextProvider scp) {
    Map<Class<? extends Ref<?, ?>>, Long> typeIdRefClassMapping = Maps.newHashMap();
    //group type objects
    typeIdRefClassMapping.put(GroupTypeRefImpl.class, AppianTypeLong.GROUP_TYPE);
    typeIdRefClassMapping.put(GroupRefImpl.class, AppianTypeLong.GROUP);

    // Group and group type objects are answered by the personalization group service under the
    // PERSONALIZATION key.
    return EngineBackedQueryExecutor.get(Transform.ObjectQueryKey.PERSONALIZATION, "personalization-extended-group-service",
      ImmutableSet.of("group", "groupType"), typeIdRefClassMapping, scp);
  }

  @Bean
  public ObjectQuerySupport designQuerySupport(ServiceContextProvider scp) {
    Map<Class<? extends Ref<?, ?>>, Long> typeIdRefClassMapping = Maps.newHashMap();
    //process design objects
    typeIdRefClassMapping.put(ProcessModelRefImpl.class, AppianTypeLong.PROCESS_MODEL);
    typeIdRefClassMapping.put(ProcessModelFolderRefImpl.class, AppianTypeLong.PROCESS_MODEL_FOLDER);
    typeIdRefClassMapping.put(DatatypeRefImpl.class, AppianTypeLong.DATATYPE);

    // Datatypes, process models and process model folders share the process design service, each
    // mapped by its own Ref class to its own type id.
    return EngineBackedQueryExecutor.get(Transform.ObjectQueryKey.DESIGN, "extended-process-design-service",
      ImmutableSet.of("datatype", "processModel", "processModelFolder"),
      typeIdRefClassMapping, scp);
  }

  @Bean
  public ObjectQuerySupport pageQuerySupport(ServiceContextProvider scp) {
    Map<Class<? extends Ref<?, ?>>, Long> typeIdRefClassMapping = Maps.newHashMap();
    typeIdRefClassMapping.put(PortalPageRefImpl.class, AppianTypeLong.PAGE);

    // A single object type name and a single Ref class mapping, served by the portal page service.
    return EngineBackedQueryExecutor.get(Transform.ObjectQueryKey.PORTAL, "extended-portal-page-service",
      ImmutableSet.of("page"), typeIdRefClassMapping, scp);
  }

  @Bean
  public ObjectQuerySupport execQuerySupport(ServiceContextProvider scp) {
    Map<Class<? extends Ref<?, ?>>, Long> typeIdRefClassMapping = Maps.newHashMap();
    typeIdRefClassMapping.put(ProcessRefImpl.class, AppianTypeLong.PROCESS);
    // Process instances are answered by the execution service, with one Ref class mapped to the
    // PROCESS type id.
    return EngineBackedQueryExecutor.get(Transform.ObjectQueryKey.EXEC, "extended-process-execution-service",
      ImmutableSet.of("process"), typeIdRefClassMapping, scp);
  }

  @Bean
  public ObjectQuerySupport entityBackedQueryExecutor(EntitySelectionExecutor entitySelectionExecutor,
                                                      List<EntityObjectType> entityObjectTypeList) {
    // Each EntityObjectType bean in the context reaches this support through entityObjectTypeList,
    // so a new EntityObjectType bean is served here without changing this method.
    return EntityBackedQueryExecutor.get(entitySelectionExecutor, entityObjectTypeList);
  }
  @Bean
  public SiteObjectType siteObjectType(SiteTemplateService sts, TypeService typeService,
                                       UserService userService, EntitySelectionExecutor entitySelectionExecutor) {
    // The site type is built from the site template service with the site transformer, the name
    // "site", the SITE type id and the site template QName, and is exposed as a SiteObjectType
    // bean.
    return new SiteObjectType(sts, PropertiesToDictionaryTransformer.SITE_TRANSFORMER, typeService, userService,
      Sets.newHashSet("site"), Sets.newHashSet(AppianTypeLong.SITE), Sets.newHashSet(SiteTemplate.QNAME));
  }
  @Bean
  public EntityObjectType recordTypeObjectType(RecordTypeService recordTypeService, TypeService typeService,
                                               UserService userService) {
    Collection<Class<? extends Ref<?, ?>>> refs = Lists.<Class<? extends Ref<?, ?>>> newArrayList(RecordTypeRefImpl.class);
    // Record types resolve RecordTypeRefImpl refs, answer to the name "record" and the
    // RECORD_TYPE_ID type id, and use the shared filter visitor.
    return new EntityObjectTypeBaseImpl(recordTypeService, refs, PropertiesToDictionaryTransformer.RECORD_TYPE_TRANSFORMER,
      typeService, userService, Sets.newHashSet("record"), Sets.newHashSet(AppianTypeLong.RECORD_TYPE_ID), 
      Sets.newHashSet(RecordType.QNAME), FILTER_VISITOR_COMMON);
  }

  @Bean
  public EntityObjectType tempoReportObjectType(TempoReportService tempoReportService, TypeService typeService,
                                                    UserService userService) {
    //TempoReport is an entity type that is backed by a Ref type. Both TempoReport and the UI Container entity
    //are stored as uiContainer.
    Collection<Class<? extends Ref<?, ?>>> refs =
      Lists.<Class<? extends Ref<?, ?>>> newArrayList(XmlUiContainerRefAdapter.UiContainerRefImpl.class);
    // Tempo and task reports use the same Ref class and the same "uiContainer" name, so only the
    // type id, the QName and the backing service tell the two beans apart.
    return new EntityObjectTypeBaseImpl(tempoReportService, refs, PropertiesToDictionaryTransformer.TEMPO_REPORT_TRANSFORMER,
      typeService, userService, Sets.newHashSet("uiContainer"),
      Sets.newHashSet(AppianTypeLong.TEMPO_REPORT), Sets.newHashSet(TempoReport.QNAME), FILTER_VISITOR_COMMON);
  }

  @Bean
  public EntityObjectType taskReportObjectType(TaskReportService taskReportService, TypeService typeService,
                                                UserService userService) {
    //TaskReport is an entity type that is backed by a Ref type. Both TaskReport and the UI Container entity
    //are stored as uiContainer.
    Collection<Class<? extends Ref<?, ?>>> refs =
      Lists.<Class<? extends Ref<?, ?>>> newArrayList(XmlUiContainerRefAdapter.UiContainerRefImpl.class);
    // Mirrors the tempo report bean above, differing in the TASK_REPORT type id, the TaskReport
    // QName, the transformer and the backing service.
    return new EntityObjectTypeBaseImpl(taskReportService, refs, PropertiesToDictionaryTransformer.TASK_REPORT_TRANSFORMER,
      typeService, userService, Sets.newHashSet("uiContainer"),
      Sets.newHashSet(AppianTypeLong.TASK_REPORT), Sets.newHashSet(TaskReport.QNAME), FILTER_VISITOR_COMMON);
  }

  @Bean
  public EntityObjectType webApiObjectType(WebApiService webApiService, TypeService typeService,
                                                 UserService userService) {
    Collection<Class<? extends Ref<?, ?>>> refs 
      = Lists.<Class<? extends Ref<?, ?>>> newArrayList(XmlWebApiRefAdapter.WebApiRefImpl.class);
    // Web APIs resolve their own Ref adapter class and answer to the name "webApi" with the
    // WEB_API type id.
    return new EntityObjectTypeBaseImpl(webApiService, refs, PropertiesToDictionaryTransformer.WEB_API_TRANSFORMER,
        typeService, userService, Sets.newHashSet("webApi"),
        Sets.newHashSet(AppianTypeLong.WEB_API), Sets.newHashSet(WebApi.QNAME), FILTER_VISITOR_COMMON);
  }

  @Bean
  public EntityObjectType externalSystemObjectType(ExternalSystemService externalSystemService, TypeService typeService,
                                                UserService userService,
                                                ServiceContextProvider serviceContextProvider) {
    // External systems use a dedicated ExternalSystemObjectType built with the service context
    // provider instead of EntityObjectTypeBaseImpl; the data source bean below follows the same
    // pattern.
    return new ExternalSystemObjectType(externalSystemService, typeService, userService, serviceContextProvider);
  }

  @Bean
  public EntityObjectType dataSourceObjectType(DataSourceService dataSourceService, TypeService typeService,
                                               UserService userService,
                                               ServiceContextProvider serviceContextProvider) {
    return new DataSourceObjectType(dataSourceService, typeService, userService, serviceContextProvider);
  }

  @Bean
  public EntityObjectType feedObjectType(FeedService feedService, TypeService typeService, UserService userService) {
    Collection<Class<? extends Ref<?, ?>>> refs = Lists.<Class<? extends Ref<?, ?>>> newArrayList(FeedRefImpl.class);
    // The feed type passes an empty QName set and its own visitor: IS_GLOBAL is rewritten by
    // isGlobalFeedFilterMap, and the property set given is IGNORED_PROPERTIES_BASE, which does not
    // include IS_GLOBAL.
    return new EntityObjectTypeBaseImpl(feedService, refs, PropertiesToDictionaryTransformer.FEED_TRANSFORMER,
      typeService, userService, Sets.newHashSet("feed"), Sets.newHashSet(AppianTypeLong.TEMPO_FEED),
      Sets.<QName>newHashSet(), new EntityFilterSanitizingVisitor(isGlobalFeedFilterMap(), IGNORED_PROPERTIES_BASE));
  }

  /**
   * Builds the single-entry visitor map used only by the feed type, keyed by IS_GLOBAL.
   */
  private Map<ObjectPropertyName, ComposableCriteriaVisitor.FilterVisitor<TypedValueFilter>> isGlobalFeedFilterMap() {
    return ImmutableMap.<ObjectPropertyName, ComposableCriteriaVisitor.FilterVisitor<TypedValueFilter>>builder()
      .put(ObjectPropertyName.IS_GLOBAL, new ComposableCriteriaVisitor.FilterVisitor<TypedValueFilter>() {
        @Override
        public Criteria filter(TypedValueFilter filter) {
          // Rewrites the filter onto the systemFeed field with the same value but NOT_EQUALS, so
          // an isGlobal filter with value true becomes systemFeed not equal to true.
          return TypedValueQuery.TypedValueBuilder.FilterOpLiteral.newFilter(
            "systemFeed", FilterOperator.NOT_EQUALS, filter.getValue());
        }
      }).build();
  }

  /**
   * Static fields initialize in textual order, so this set must stay above
   * FILTER_VISITOR_PROPERTIES, which copies it; moved below, addAll would receive null during
   * class initialization.
   */
  public static final Set<ObjectPropertyName> IGNORED_PROPERTIES_BASE =
    ImmutableSet.<ObjectPropertyName>builder()
    .add(ObjectPropertyName.TYPE_ID)
    .add(ObjectPropertyName.OBJECT_TYPE_FILTER)
    .add(ObjectPropertyName.ADMIN_CONSOLE_PROPERTY_DISPLAY_TYPE)
    .build();
  /**
   * The base set plus IS_GLOBAL, used by FILTER_VISITOR_COMMON, which has no per-property visitor
   * for IS_GLOBAL.
   */
  public static final Set<ObjectPropertyName> FILTER_VISITOR_PROPERTIES =
    ImmutableSet.<ObjectPropertyName>builder()
    .addAll(IGNORED_PROPERTIES_BASE)
    .add(ObjectPropertyName.IS_GLOBAL)
    .build();

  /**
   * Shared by the record, tempo report, task report and web API types; it has an empty visitor map
   * and must stay below FILTER_VISITOR_PROPERTIES for the same initialization-order reason.
   */
  public static final EntityFilterSanitizingVisitor FILTER_VISITOR_COMMON = new EntityFilterSanitizingVisitor(
    ImmutableMap.<ObjectPropertyName, ComposableCriteriaVisitor.FilterVisitor<TypedValueFilter>>of(), FILTER_VISITOR_PROPERTIES);
}
