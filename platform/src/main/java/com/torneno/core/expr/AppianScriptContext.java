package com.torneno.core.expr;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.process.expression.ServiceMatch;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;

/**
 * The context expressions run in: the user's service context, and the services, found among the
 * beans of the running Spring context or else among the engine services.
 */
public class AppianScriptContext implements ServiceMatch {
  private final ServiceContext serviceContext;

  AppianScriptContext(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
  }

  public ServiceContext getServiceContext() {
    return serviceContext;
  }

  /**
   * The outermost context of the evaluation; this one, as contexts are not nested here.
   */
  public AppianScriptContext getAppianTopParent() {
    return this;
  }

  /**
   * The name performance log rows of this evaluation start with.
   */
  public String getPerformanceLogContext() {
    return "expression";
  }

  /**
   * The bean of the given type, else the engine service of that interface, else null.
   */
  @Override
  public <T> T findServiceMatch(ServiceContext sc, Class<T> serviceInterface) {
    try {
      return ApplicationContextHolder.getBean(serviceInterface);
    } catch (NoUniqueBeanDefinitionException e) {
      throw e;
    } catch (NoSuchBeanDefinitionException e) {
      try {
        return ServiceLocator.getService(sc, serviceInterface);
      } catch (IllegalArgumentException notRegistered) {
        return null;
      }
    }
  }

  /**
   * The engine service registered under the name.
   */
  @Override
  public <T> T findServiceMatch(ServiceContext sc, String name, Class<T> serviceInterface) {
    return serviceInterface.cast(ServiceLocator.getService(sc, name));
  }
}
