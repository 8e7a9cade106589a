/*
 * Hands out engine services through ServiceLocator. Each getter goes through one helper, which
 * first asks the ServiceContextProvider for the current context and then locates the requested
 * interface for it. Nothing is cached, so each call reflects the context at the moment it is made.
 */
package com.torneno.common.config;

import com.torneno.content.ExtendedContentService;
import com.torneno.personalization.ExtendedUserProfileService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;

/**
 * Gives the engine services, each looked up for the current user's service context on every call.
 */
public class LegacyServiceProvider {
  private final ServiceContextProvider serviceContextProvider;

  public LegacyServiceProvider(ServiceContextProvider serviceContextProvider) {
    this.serviceContextProvider = serviceContextProvider;
  }

  private <T> T get(Class<T> serviceInterface) {
    // The context is fetched anew on every call. A service obtained earlier is not refreshed when
    // the context changes, so call the getter again to get one for a later context.
    return ServiceLocator.getService(serviceContextProvider.get(), serviceInterface);
  }

  public ContentService getContentService() {
    return get(ContentService.class);
  }

  public ExtendedContentService getExtendedContentService() {
    return get(ExtendedContentService.class);
  }

  public ApplicationService getApplicationService() {
    return get(ApplicationService.class);
  }

  public GroupService getGroupService() {
    return get(GroupService.class);
  }

  public ExtendedUserProfileService getExtendedUserProfileService() {
    return get(ExtendedUserProfileService.class);
  }

  public ProcessAnalyticsService getProcessAnalyticsService() {
    return get(ProcessAnalyticsService.class);
  }

  public ProcessExecutionService getProcessExecutionService() {
    return get(ProcessExecutionService.class);
  }
}
