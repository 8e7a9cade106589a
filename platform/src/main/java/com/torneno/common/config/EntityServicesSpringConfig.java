/*
 * Spring configuration that creates the program's entity-backed design object services and their
 * shared helpers. One bundle of collaborators (DAO context, security context provider, id binder,
 * audit logger, lock service, metrics collector) is built once and passed to the constructor of
 * each entity service. Web APIs also get delete and security support registered for their type id.
 * The feed source is built from the feed entry DAO and the feed service and is handed out through
 * a provider. @EnableTransactionManagement turns on Spring's annotation-driven transactions for
 * these beans.
 */
package com.torneno.common.config;

import com.torneno.common.crypto.Base64UrlSafe;
import com.torneno.common.service.hb.DesignObjectLockServiceImpl;
import com.torneno.common.service.hb.HbEntityService;
import com.torneno.monitoring.MdoMetricsCollector;
import com.torneno.object.EntitySelectionExecutor;
import com.torneno.object.action.delete.AbstractEntityObjectDeleteSupport;
import com.torneno.object.action.delete.ObjectDeleteSupport;
import com.torneno.object.action.security.AbstractEntityObjectSecuritySupport;
import com.torneno.object.action.security.ObjectSecuritySupport;
import com.torneno.object.action.security.RoleKeyToRoleConversionMap;
import com.torneno.object.action.security.SecurityRoleMapTransformer;
import com.torneno.object.locking.DesignObjectLockService;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.record.data.RecordService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.service.RecordTypeServiceImpl;
import com.torneno.record.ui.DesignObjectOpaqueUrlBuilder;
import com.torneno.record.ui.TempoUriGenerator;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.changelog.AuditLogLocationService;
import com.torneno.security.changelog.SecurityAuditLogger;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.security.external.service.ExternalSystemServiceImpl;
import com.torneno.security.user.service.KdbRdbmsIdBinder;
import com.torneno.security.user.service.UserService;
import com.torneno.sites.backend.SiteTemplateService;
import com.torneno.sites.backend.SiteTemplateServiceImpl;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.rdbms.FeedEntryDaoHb;
import com.torneno.tempo.rdbms.FeedService;
import com.torneno.tempo.rdbms.FeedServiceImpl;
import com.torneno.tempo.rdbms.RdbmsFeedSource;
import com.torneno.tempo.rdbms.RdbmsFeedSourceImpl;
import com.torneno.tempo.rdbms.RdbmsFeedSourceProvider;
import com.torneno.type.AppianTypeLong;
import com.torneno.uicontainer.service.TaskReportService;
import com.torneno.uicontainer.service.TaskReportServiceImpl;
import com.torneno.uicontainer.service.TempoReportService;
import com.torneno.uicontainer.service.TempoReportServiceImpl;
import com.torneno.uicontainer.service.UiContainerService;
import com.torneno.uicontainer.service.UiContainerServiceImpl;
import com.torneno.uicontainer.service.UiContainerUniqueUrlStubGenerator;
import com.torneno.webapi.WebApiService;
import com.torneno.webapi.WebApiServiceImpl;
import com.google.common.collect.ImmutableSet;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The program's own entity-backed design object services (record types, UI containers and
 * reports, feeds and their entries, web APIs, sites, external systems) over its database, and what
 * they share: locks, the security audit log, opaque design object URLs, Tempo links.
 */
@Configuration
@EnableTransactionManagement
public class EntityServicesSpringConfig {
  /**
   * The logger is looked up by a fixed category name rather than by class, so log configuration
   * can send audit lines to their own destination under that name.
   */
  private static final Logger AUDIT = Logger.getLogger("com.torneno.security.audit");

  @Bean
  public KdbRdbmsIdBinder kdbRdbmsIdBinder(UserService userService) {
    // Built from the user service and passed into the shared bundle below, so every entity service
    // uses this one binder.
    return new KdbRdbmsIdBinder(userService);
  }

  @Bean
  public DesignObjectLockService designObjectLockService() {
    // A single lock service instance, shared by all entity services through the bundle.
    return new DesignObjectLockServiceImpl();
  }

  @Bean
  public SecurityAuditLogger securityAuditLogger() {
    // Each role map change result is logged at INFO with the location from
    // AuditLogLocationService; when that Optional is empty the text becomes, for example, "Role
    // map changed from an unknown location: <result>".
    return result -> AUDIT.info("Role map changed from "
        + AuditLogLocationService.getCurrentLocation().map(Object::toString).orElse("an unknown location") + ": " + result);
  }

  /**
   * The opaque id is the URL-safe Base64 of the identifier's string form.
   */
  @Bean
  public DesignObjectOpaqueUrlBuilder designObjectOpaqueUrlBuilder() {
    // The identifier string is UTF-8 encoded and then Base64 encoded without padding, using '-'
    // and '_' in place of '+' and '/'. For example, "ab" gives "YWI" instead of "YWI=", so the id
    // can go into a URL without escaping.
    return id -> new Base64UrlSafe().encode(id.toStringIdentifier().getBytes(StandardCharsets.UTF_8));
  }

  @Bean
  public HbEntityService.Deps entityServiceDeps(DaoContext daoContext, SecurityContextProvider scp,
      KdbRdbmsIdBinder binder, SecurityAuditLogger auditLogger, DesignObjectLockService lockService,
      MdoMetricsCollector metrics) {
    // Each service built from this bundle shares the same DAO context, lock service and audit
    // logger. A new shared dependency is added here once rather than in every service bean.
    return new HbEntityService.Deps(daoContext, scp, binder, auditLogger, lockService, metrics);
  }

  @Bean
  public RecordTypeService recordTypeService(HbEntityService.Deps deps) {
    return new RecordTypeServiceImpl(deps);
  }

  @Bean
  public UiContainerService uiContainerService(HbEntityService.Deps deps) {
    return new UiContainerServiceImpl(deps);
  }

  @Bean
  public TempoReportService tempoReportService(HbEntityService.Deps deps) {
    return new TempoReportServiceImpl(deps);
  }

  @Bean
  public TaskReportService taskReportService(HbEntityService.Deps deps) {
    return new TaskReportServiceImpl(deps);
  }

  @Bean
  public FeedService feedService(HbEntityService.Deps deps) {
    return new FeedServiceImpl(deps);
  }

  @Bean
  public WebApiService webApiService(HbEntityService.Deps deps) {
    return new WebApiServiceImpl(deps);
  }

  /**
   * The delete action's support for web APIs, which have no delete handler of their own.
   */
  @Bean
  public ObjectDeleteSupport<?> webApiDeleteSupport(WebApiService webApiService) {
    return new AbstractEntityObjectDeleteSupport(webApiService) {
      @Override
      public Collection<Long> getTypeIds() {
        // The support covers only the web API type id.
        return ImmutableSet.of(AppianTypeLong.WEB_API);
      }

      @Override
      public Object objectFromTv(TypedValue tv) {
        // The typed value's raw value is used as the object to delete, with no lookup or
        // conversion.
        return tv.getValue();
      }
    };
  }

  /**
   * The security actions' support for web APIs, over the web API service with the web API roles.
   */
  @Bean
  public ObjectSecuritySupport webApiSecuritySupport(WebApiService webApiService, TypeService typeService) {
    // The transformer is built from the type service and the web API role-key map, and the
    // security support works over the web API service.
    return new AbstractEntityObjectSecuritySupport(
        new SecurityRoleMapTransformer(typeService, RoleKeyToRoleConversionMap.WEB_API_ROLE_KEY_TO_ROLE_MAP), webApiService) {
      @Override
      public Collection<Long> getTypeIds() {
        // Registered for the same single web API type id as the delete support above.
        return ImmutableSet.of(AppianTypeLong.WEB_API);
      }
    };
  }

  @Bean
  public SiteTemplateService siteTemplateService(HbEntityService.Deps deps) {
    return new SiteTemplateServiceImpl(deps);
  }

  @Bean
  public ExternalSystemService externalSystemService(HbEntityService.Deps deps) {
    return new ExternalSystemServiceImpl(deps);
  }

  @Bean
  public FeedEntryDaoHb feedEntryDao(DaoContext daoContext) {
    return new FeedEntryDaoHb(daoContext);
  }

  @Bean
  public RdbmsFeedSource rdbmsFeedSource(FeedEntryDaoHb feedEntryDao, FeedService feedService,
      SecurityContextProvider scp) {
    // The DAO comes from the feedEntryDao bean, so feed entries are read through the same
    // DaoContext as the entity services.
    return new RdbmsFeedSourceImpl(feedEntryDao, feedService, scp);
  }

  @Bean
  public RdbmsFeedSourceProvider rdbmsFeedSourceProvider(RdbmsFeedSource rdbmsFeedSource) {
    // The provider returns the same singleton source on every call.
    return () -> rdbmsFeedSource;
  }

  /**
   * The program's record types hold no source of their own: their records are identified by
   * integer ids.
   */
  @Bean
  public RecordService recordService() {
    // The record type argument is never read, so every record type gets the same answer.
    return recordType -> () -> AppianTypeLong.INTEGER;
  }

  @Bean
  public TempoUriGenerator tempoUriGenerator() {
    // Generated Tempo links are rooted at the path "/tempo".
    return new TempoUriGenerator("/tempo");
  }

  @Bean
  public UiContainerUniqueUrlStubGenerator uiContainerUniqueUrlStubGenerator(UiContainerService uiContainerService) {
    return new UiContainerUniqueUrlStubGenerator(uiContainerService);
  }

  @Bean
  public EntitySelectionExecutor entitySelectionExecutor(UserService userService) {
    // Takes the user service directly rather than the shared bundle.
    return new EntitySelectionExecutor(userService);
  }
}
