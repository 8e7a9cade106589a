/*
 * Keeps two static registries of factories, one keyed by name and one by interface, each turning a
 * ServiceContext into a service. register must run for a name or interface before getService asks
 * for it, or getService throws IllegalArgumentException. Each lookup calls the factory anew, so
 * whether instances are shared is up to the factory. The typed helpers at the end are shorthands
 * for the interface lookup, and getServiceManager exposes the name lookup.
 */
package com.torneno.suiteapi.common;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.collaboration.KnowledgeCenterService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.TypeService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Finds the engine services for a service context, by service name or by service interface. The
 * start registers a factory per name and per interface that binds a service to a context.
 */
public final class ServiceLocator {
  /**
   * ConcurrentHashMap lets registration and lookup run on different threads; registering the same
   * key again replaces the earlier factory.
   */
  private static final Map<String, Function<ServiceContext, ?>> BY_NAME = new ConcurrentHashMap<>();
  private static final Map<Class<?>, Function<ServiceContext, ?>> BY_CLASS = new ConcurrentHashMap<>();

  /**
   * Looks up services by name for a service context.
   */
  public interface ServiceManager {
    Object getService(ServiceContext sc, String name);
  }

  private ServiceLocator() {
  }

  public static void register(String name, Function<ServiceContext, ?> factory) {
    BY_NAME.put(name, factory);
  }

  /**
   * The bound ties the factory's result type to the interface, so the cast in getService holds for
   * any factory registered here.
   */
  public static <T> void register(Class<T> serviceInterface, Function<ServiceContext, ? extends T> factory) {
    BY_CLASS.put(serviceInterface, factory);
  }

  public static Object getService(ServiceContext sc, String name) {
    Function<ServiceContext, ?> factory = BY_NAME.get(name);
    if (factory == null) {
      throw new IllegalArgumentException("No service registered under the name " + name);
    }
    return factory.apply(sc);
  }

  public static <T> T getService(ServiceContext sc, Class<T> serviceInterface) {
    Function<ServiceContext, ?> factory = BY_CLASS.get(serviceInterface);
    if (factory == null) {
      throw new IllegalArgumentException("No service registered for " + serviceInterface.getName());
    }
    // The map loses the value type, so Class.cast restores T with a run-time check; a null
    // returned by the factory passes through as null.
    return serviceInterface.cast(factory.apply(sc));
  }

  public static ServiceManager getServiceManager() {
    // The (ServiceContext, String) shape of ServiceManager.getService selects the name-based
    // overload here, not the Class one.
    return ServiceLocator::getService;
  }

  public static TypeService getTypeService(ServiceContext sc) {
    return getService(sc, TypeService.class);
  }

  public static ProcessDesignService getProcessDesignService(ServiceContext sc) {
    return getService(sc, ProcessDesignService.class);
  }

  public static KnowledgeCenterService getKnowledgeCenterService(ServiceContext sc) {
    return getService(sc, KnowledgeCenterService.class);
  }

  public static GroupService getGroupService(ServiceContext sc) {
    return getService(sc, GroupService.class);
  }
}
