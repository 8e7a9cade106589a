/*
 * Declares the stand-ins for the process design, execution and analytics engines and registers
 * them where the program finds the engine services.
 */
package com.torneno.standin.process;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.object.service.AppianObjectServiceSupport;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.type.TypeService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.function.Function;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The process engines' stand-ins. The beans act as the user the current thread runs as; the
 * ServiceLocator gives each bound to the user of the service context asked with. The settings key
 * "process.instances.file" names the file of processes (see {@link ProcessExecutionStandIn}).
 */
@Configuration
public class ProcessStandInSpringConfig {

  @Bean
  public ProcessDesignStandIn processDesignService(ObjectProvider<TypeService> typeEngine) {
    ProcessDesignStandIn design = new ProcessDesignStandIn(typeEngine::getIfAvailable);
    Function<ServiceContext, ProcessDesignService> bound = actingFor(design, ProcessDesignService.class,
      AppianObjectServiceSupport.class);
    ServiceLocator.register("extended-process-design-service", bound);
    ServiceLocator.register(ProcessDesignService.class, bound);
    return design;
  }

  @Bean
  public ProcessExecutionStandIn processExecutionService(ProcessDesignStandIn design,
      @Qualifier("settings") Properties settings) throws IOException {
    ProcessExecutionStandIn execution = new ProcessExecutionStandIn(design, settings.getProperty("process.instances.file"));
    Function<ServiceContext, ProcessExecutionService> bound = actingFor(execution, ProcessExecutionService.class,
      AppianObjectServiceSupport.class);
    ServiceLocator.register("extended-process-execution-service", bound);
    ServiceLocator.register(ProcessExecutionService.class, bound);
    return execution;
  }

  @Bean
  public ProcessAnalyticsStandIn processAnalyticsService(ProcessDesignStandIn design, ProcessExecutionStandIn execution,
      LegacyServiceProvider legacyServiceProvider) {
    ProcessAnalyticsStandIn analytics = new ProcessAnalyticsStandIn(design, execution, legacyServiceProvider);
    ServiceLocator.register(ProcessAnalyticsService.class, actingFor(analytics, ProcessAnalyticsService.class));
    return analytics;
  }

  /**
   * The service for a service context: each call runs as the context's user, unless the current
   * call already runs as that user (and so keeps the rights it runs with).
   */
  @SuppressWarnings("unchecked")
  private static <T> Function<ServiceContext, T> actingFor(T service, Class<T> type, Class<?>... moreTypes) {
    Class<?>[] types = new Class<?>[moreTypes.length + 1];
    types[0] = type;
    System.arraycopy(moreTypes, 0, types, 1, moreTypes.length);
    return sc -> (T) Proxy.newProxyInstance(type.getClassLoader(), types, (proxy, method, args) -> {
      if (sc == null || sc.getName().equals(SpringSecurityContextHelper.getCurrentSecurityContext().getName())) {
        return call(service, method, args);
      }
      Throwable[] failure = new Throwable[1];
      Object result = SpringSecurityContextHelper.runAs(sc.getName(), () -> {
        try {
          return call(service, method, args);
        } catch (Throwable t) {
          failure[0] = t;
          return null;
        }
      });
      if (failure[0] != null) {
        throw failure[0];
      }
      return result;
    });
  }

  private static Object call(Object service, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(service, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
