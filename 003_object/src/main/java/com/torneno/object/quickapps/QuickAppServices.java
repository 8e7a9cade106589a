/*
 * Bundles the services, repositories, converters and providers that quick app code depends on, so
 * they can be handed around as one object instead of as dozens of parameters. A Builder collects
 * each dependency through chained setters, and build() passes the builder to the protected
 * constructor. The constructor rejects any missing dependency except the extended application
 * service, then copies every reference into a final field. Most getters return those stored
 * references. The service context, the locale and the content service are fetched from their
 * providers on each call, and the application service is looked up through the service locator
 * when none was supplied.
 */
package com.torneno.object.quickapps;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.applications.ExtendedApplicationService;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.convert.quickapp.QuickAppConverter;
import com.torneno.convert.quickapp.QuickAppDtoConverter;
import com.torneno.convert.quickapp.QuickAppFieldDtoConverter;
import com.torneno.object.quickapps.backend.QuickAppService;
import com.torneno.object.quickapps.cdt.CdtBuilderFactory;
import com.torneno.record.data.RecordService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.ui.TempoUriGenerator;
import com.torneno.security.user.service.UserService;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.GroupTypeService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.tempo.rdbms.FeedService;
import com.torneno.tempo.rdbms.RdbmsFeedSourceProvider;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.uicontainer.service.UiContainerService;
import com.torneno.uicontainer.service.UiContainerUniqueUrlStubGenerator;
import com.google.common.base.Preconditions;

import java.util.Locale;

/**
 * A set of common quick app dependencies, built through {@link Builder}.
 */
public class QuickAppServices {

  /**
   * Every field is final and assigned once from the builder, so an instance never changes after
   * construction; all but extendedApplicationService are known to be non-null once the constructor
   * returns.
   */
  private final CdtBuilderFactory cdtBuilderFactory;
  private final DataStoreConfigRepository dataStoreConfigRepository;
  private final DatatypeModelRepositoryProvider datatypeModelRepositoryProvider;
  /**
   * May be null, because the constructor does not check it; getApplicationService falls back to a
   * service locator lookup in that case.
   */
  private final ExtendedApplicationService extendedApplicationService;
  private final ExtendedGroupService extendedGroupService;
  private final GroupService groupService;
  private final GroupTypeService groupTypeService;
  private final LegacyServiceProvider legacyServiceProvider;
  private final ProcessDesignService processDesignService;
  private final QuickAppDeleter deleter;
  private final QuickAppService quickAppService;
  /**
   * Fully qualified because the imported name GroupService already refers to the personalization
   * group service; this is the security group service, a separate dependency with its own setter
   * and getter.
   */
  private final com.torneno.security.user.service.GroupService securityGroupService;
  private final ServiceContextProvider serviceContextProvider;
  private final ExtendedTypeService typeService;
  private final UiContainerUniqueUrlStubGenerator uiContainerUniqueUrlStubGenerator;
  private final RecordTypeService recordTypeService;
  private final RecordService recordService;
  private final QuickAppFieldDtoConverter fieldConverter;
  private final QuickAppConverter quickAppConverter;
  private final QuickAppDtoConverter quickAppDtoConverter;
  private final UserService userService;
  private final FeedService feedService;
  private final RdbmsFeedSourceProvider feedSourceProvider;
  private final TempoUriGenerator tempoUriGenerator;
  private final UiContainerService uiContainerService;

  /**
   * Protected, so instances come from build(), subclasses or package code rather than arbitrary
   * callers. The builder's field values are read only at this moment, so setters called on the
   * same builder afterwards do not change the object built here.
   */
  protected QuickAppServices(final Builder builder) {
    // All 24 checks run before any field is assigned, so a missing dependency throws Guava's
    // IllegalStateException (not NullPointerException) with the message of the first null one in
    // this order, and no partly filled object results. For example, a builder missing both the
    // deleter and the record service fails with the deleter message. extendedApplicationService is
    // not in this list.
    Preconditions.checkState(builder.cdtBuilderFactory != null, "CDT build factory cannot be null");
    Preconditions.checkState(builder.dataStoreConfigRepository != null, "Data store dataStoreConfigRepository cannot be null");
    Preconditions.checkState(builder.datatypeModelRepositoryProvider != null, "Datatype model dataStoreConfigRepository provider cannot be null");
    Preconditions.checkState(builder.deleter != null, "Quick app deleter cannot be null");
    Preconditions.checkState(builder.extendedGroupService != null, "Extended service cannot be null");
    Preconditions.checkState(builder.groupService != null, "Group service cannot be null");
    Preconditions.checkState(builder.groupTypeService != null, "Group type service cannot be null");
    Preconditions.checkState(builder.legacyServiceProvider != null, "Legacy service provider cannot be null");
    Preconditions.checkState(builder.quickAppService != null, "Quick app service cannot be null");
    Preconditions.checkState(builder.processDesignService != null, "Process design service cannot be null");
    Preconditions.checkState(builder.securityGroupService != null, "Security group service cannot be null");
    Preconditions.checkState(builder.serviceContextProvider != null, "Service context provider cannot be null");
    Preconditions.checkState(builder.typeService != null, "Type service cannot be null");
    Preconditions.checkState(builder.uiContainerUniqueUrlStubGenerator != null, "UiContainer urlStub generator cannot be null");
    Preconditions.checkState(builder.recordTypeService != null, "Record Type Service cannot be null");
    Preconditions.checkState(builder.recordService != null, "Record Service cannot be null");
    Preconditions.checkState(builder.fieldConverter != null, "Field converter cannot be null");
    Preconditions.checkState(builder.quickAppConverter != null, "Quick App Converter cannot be null");
    Preconditions.checkState(builder.quickAppDtoConverter != null, "Quick App DTO Converter cannot be null");
    Preconditions.checkState(builder.userService != null, "Security User Service cannot be null");
    Preconditions.checkState(builder.feedService != null, "Feed Service cannot be null");
    Preconditions.checkState(builder.feedSourceProvider != null, "Feed Source Provider cannot be null");
    Preconditions.checkState(builder.tempoUriGenerator != null, "Tempo Uri Generator cannot be null");
    Preconditions.checkState(builder.uiContainerService != null, "UiContainer Service cannot be null");


    // Copied without a check, so this may store null; every other value below has already passed
    // its check above.
    this.extendedApplicationService = builder.extendedApplicationService;
    this.cdtBuilderFactory = builder.cdtBuilderFactory;
    this.dataStoreConfigRepository = builder.dataStoreConfigRepository;
    this.datatypeModelRepositoryProvider = builder.datatypeModelRepositoryProvider;
    this.deleter = builder.deleter;
    this.extendedGroupService = builder.extendedGroupService;
    this.groupService = builder.groupService;
    this.groupTypeService = builder.groupTypeService;
    this.legacyServiceProvider = builder.legacyServiceProvider;
    this.processDesignService = builder.processDesignService;
    this.quickAppService = builder.quickAppService;
    this.securityGroupService = builder.securityGroupService;
    this.serviceContextProvider = builder.serviceContextProvider;
    this.typeService = builder.typeService;
    this.uiContainerUniqueUrlStubGenerator = builder.uiContainerUniqueUrlStubGenerator;
    this.recordTypeService = builder.recordTypeService;
    this.recordService =  builder.recordService;
    this.fieldConverter = builder.fieldConverter;
    this.quickAppConverter = builder.quickAppConverter;
    this.quickAppDtoConverter = builder.quickAppDtoConverter;
    this.userService = builder.userService;
    this.feedService = builder.feedService;
    this.feedSourceProvider = builder.feedSourceProvider;
    this.tempoUriGenerator = builder.tempoUriGenerator;
    this.uiContainerService = builder.uiContainerService;
  }

  /**
   * Returns the injected service when one was supplied; otherwise asks the service locator for the
   * service registered under the name below, using the current service context. The looked-up
   * service is not stored, so with no injected service every call repeats the lookup and context
   * fetch.
   */
  public ExtendedApplicationService getApplicationService(){
    if (extendedApplicationService == null) {
      return (ExtendedApplicationService) ServiceLocator.getService(getServiceContext(), "extended-application-service");
    }else {
      return extendedApplicationService;
    }
  }

  /**
   * Required at build time, so this never returns null.
   */
  public QuickAppDeleter getQuickAppDeleter() {
    return deleter;
  }

  public CdtBuilderFactory getCdtBuilderFactory() {
    return cdtBuilderFactory;
  }

  /**
   * Not held by this class: each call asks the legacy service provider for its content service, so
   * the result is whatever that provider returns at call time.
   */
  public ContentService getContentService() {
    return legacyServiceProvider.getContentService();
  }

  public DataStoreConfigRepository getDataStoreConfigRepositoy() {
    return dataStoreConfigRepository;
  }

  public DatatypeModelRepositoryProvider getDatatypeModelRepositoryProvider() {
    return datatypeModelRepositoryProvider;
  }

  public ExtendedGroupService getExtendedGroupService() {
    return extendedGroupService;
  }

  public LegacyServiceProvider getLegacyServiceProvider() {
    return legacyServiceProvider;
  }

  /**
   * Read from the current service context on every call rather than fixed at construction, so two
   * calls can give different locales if the provider returns a different context in between.
   */
  public Locale getLocale() {
    return getServiceContext().getLocale();
  }

  public GroupService getGroupService() {
    return groupService;
  }

  public GroupTypeService getGroupTypeService() {
    return groupTypeService;
  }

  public ProcessDesignService getProcessDesignService() {
    return processDesignService;
  }

  public QuickAppService getQuickAppService() {
    return quickAppService;
  }

  public com.torneno.security.user.service.GroupService getSecurityGroupService() {
    return securityGroupService;
  }

  /**
   * Delegates to the provider on each call and never caches the context; getLocale and the locator
   * fallback in getApplicationService both go through this method.
   */
  public ServiceContext getServiceContext() {
    return serviceContextProvider.get();
  }

  /**
   * Exposes the provider itself, for code that needs to fetch a context later rather than the one
   * current now.
   */
  public ServiceContextProvider getServiceContextProvider() {
    return serviceContextProvider;
  }

  public ExtendedTypeService getTypeService() {
    return typeService;
  }

  public UiContainerUniqueUrlStubGenerator getUiContainerUniqueUrlStubGenerator() {
    return uiContainerUniqueUrlStubGenerator;
  }

  public RecordTypeService getRecordTypeService() {
    return recordTypeService;
  }

  public RecordService getRecordService() {
    return recordService;
  }

  public QuickAppConverter getQuickAppConverter() {
    return quickAppConverter;
  }

  public QuickAppDtoConverter getQuickAppDtoConverter() {
    return quickAppDtoConverter;
  }

  public QuickAppFieldDtoConverter getFieldConverter() {
    return fieldConverter;
  }

  /**
   * The matching builder setter is userService, and the constructor check message names it the
   * security user service.
   */
  public UserService getSecurityUserService() {
    return userService;
  }

  public RdbmsFeedSourceProvider getFeedSourceProvider() {
    return feedSourceProvider;
  }

  public FeedService getFeedService() {
    return feedService;
  }

  public TempoUriGenerator getTempoUriGenerator() {
    return tempoUriGenerator;
  }

  public UiContainerService getUiContainerService() {
    return uiContainerService;
  }
  /**
   * The only way to get a builder from outside this package, since the Builder constructor is
   * package-private; each call returns a fresh builder with every dependency unset.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Mutable collector with no validation of its own: every setter accepts null, and all rules are
   * enforced only when build() runs the QuickAppServices constructor. Its fields are plain and
   * unsynchronized.
   */
  public static final class Builder {

    private CdtBuilderFactory cdtBuilderFactory;
    private DataStoreConfigRepository dataStoreConfigRepository;
    private DatatypeModelRepositoryProvider datatypeModelRepositoryProvider;
    /**
     * The explicit null initializers here equal the default for reference fields; the deleter must
     * still be set before build(), while extendedApplicationService may stay null.
     */
    private QuickAppDeleter deleter = null;
    private ExtendedApplicationService extendedApplicationService = null;
    private ExtendedGroupService extendedGroupService;
    private GroupService groupService;
    private GroupTypeService groupTypeService;
    private LegacyServiceProvider legacyServiceProvider;
    private ProcessDesignService processDesignService;
    private QuickAppService quickAppService;
    private com.torneno.security.user.service.GroupService securityGroupService;
    private ServiceContextProvider serviceContextProvider;
    private ExtendedTypeService typeService;
    private UiContainerUniqueUrlStubGenerator uiContainerUniqueUrlStubGenerator;
    private RecordTypeService recordTypeService;
    private RecordService recordService;
    private QuickAppFieldDtoConverter fieldConverter;
    private QuickAppConverter quickAppConverter;
    private QuickAppDtoConverter quickAppDtoConverter;
    private UserService userService;
    private RdbmsFeedSourceProvider feedSourceProvider;
    private FeedService feedService;
    private TempoUriGenerator tempoUriGenerator;
    private UiContainerService uiContainerService;

    /**
     * Package-private, so code outside this package obtains a builder through
     * QuickAppServices.builder().
     */
    Builder() {
    }

    /**
     * Each setter stores its argument, overwriting any earlier value, and returns this same
     * builder so calls can be chained; only the last value set before build() is used.
     */
    public Builder cdtBuilderFactory(final CdtBuilderFactory cdtBuilderFactory) {
      this.cdtBuilderFactory = cdtBuilderFactory;
      return this;
    }

    public Builder dataStoreConfigRepository(final DataStoreConfigRepository repository) {
      this.dataStoreConfigRepository = repository;
      return this;
    }

    public Builder datatypeModelRepositoryProvider(final DatatypeModelRepositoryProvider dtmRepoProvider) {
      this.datatypeModelRepositoryProvider = dtmRepoProvider;
      return this;
    }

    public Builder extendedApplicationService(final ExtendedApplicationService extendedApplicationService) {
      this.extendedApplicationService = extendedApplicationService;
      return this;
    }

    public Builder extendedGroupService(final ExtendedGroupService extendedGroupService) {
      this.extendedGroupService = extendedGroupService;
      return this;
    }

    public Builder groupService(final GroupService groupService) {
      this.groupService = groupService;
      return this;
    }

    public Builder groupTypeService(final GroupTypeService groupTypeService) {
      this.groupTypeService = groupTypeService;
      return this;
    }

    public Builder legacyServiceProvider(final LegacyServiceProvider legacyServiceProvider) {
      this.legacyServiceProvider = legacyServiceProvider;
      return this;
    }
    
    public Builder processDesignService(final ProcessDesignService processDesignService) {
      this.processDesignService = processDesignService;
      return this;
    }

    /**
     * The setter name differs from the field name; the value stored here is what
     * getQuickAppDeleter returns.
     */
    public Builder quickAppDeleter(final QuickAppDeleter deleter) {
      this.deleter = deleter;
      return this;
    }

    public Builder quickAppService(final QuickAppService quickAppService) {
      this.quickAppService = quickAppService;
      return this;
    }

    public Builder securityGroupService(final com.torneno.security.user.service.GroupService securityGroupService) {
      this.securityGroupService = securityGroupService;
      return this;
    }

    public Builder serviceContextProvider(final ServiceContextProvider serviceContextProvider) {
      this.serviceContextProvider = serviceContextProvider;
      return this;
    }

    public Builder typeService(final ExtendedTypeService typeService) {
      this.typeService = typeService;
      return this;
    }

    /**
     * The setter name drops the word Unique that appears in the field and getter names; it fills
     * the same value checked in the constructor.
     */
    public Builder uiContainerUrlStubGenerator(final UiContainerUniqueUrlStubGenerator uiContainerUniqueUrlStubGenerator) {
      this.uiContainerUniqueUrlStubGenerator = uiContainerUniqueUrlStubGenerator;
      return this;
    }

    public Builder recordTypeService(final RecordTypeService recordTypeService) {
      this.recordTypeService = recordTypeService;
      return this;
    }

    public Builder recordService(final RecordService recordService) {
      this.recordService = recordService;
      return this;
    }

    public Builder fieldConverter(final QuickAppFieldDtoConverter fieldConverter) {
      this.fieldConverter = fieldConverter;
      return this;
    }

    public Builder quickAppConverter(final QuickAppConverter quickAppConverter) {
      this.quickAppConverter = quickAppConverter;
      return this;
    }

    public Builder quickAppDtoConverter(final QuickAppDtoConverter quickAppDtoConverter) {
      this.quickAppDtoConverter = quickAppDtoConverter;
      return this;
    }

    public Builder userService(final UserService userService) {
      this.userService = userService;
      return this;
    }

    /**
     * Like the setters above, this accepts null without complaint; a null feed source provider is
     * only caught when build() is called.
     */
    public Builder feedSourceProvider(RdbmsFeedSourceProvider feedSourceProvider) {
      this.feedSourceProvider = feedSourceProvider;
      return this;
    }

    public Builder feedService(FeedService feedService) {
      this.feedService = feedService;
      return this;
    }

    public Builder tempoUriGenerator(TempoUriGenerator tempoUriGenerator) {
      this.tempoUriGenerator = tempoUriGenerator;
      return this;
    }

    /**
     * Last of the required dependencies; build() fails until this and every other checked setter
     * has been given a non-null value.
     */
    public Builder uiContainerService(UiContainerService uiContainerService) {
      this.uiContainerService = uiContainerService;
      return this;
    }

    /**
     * May be called more than once: each call creates a new QuickAppServices holding the same
     * dependency references, and each throws IllegalStateException while any checked dependency is
     * still null.
     */
    public QuickAppServices build() {
      return new QuickAppServices(this);
    }
  }
}
