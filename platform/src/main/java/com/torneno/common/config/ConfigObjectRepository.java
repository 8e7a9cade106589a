package com.torneno.common.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.NoUniqueBeanDefinitionException;

/**
 * Gives the one configuration object of each configuration class: the Spring bean of that class
 * if there is one, otherwise an instance made with its no-argument constructor.
 */
public final class ConfigObjectRepository {
  private static final Map<Class<?>, Object> CONFIGS = new ConcurrentHashMap<>();

  private ConfigObjectRepository() {
  }

  public static <T> T getConfigObject(Class<T> configClass) {
    return configClass.cast(CONFIGS.computeIfAbsent(configClass, ConfigObjectRepository::create));
  }

  private static Object create(Class<?> configClass) {
    try {
      return ApplicationContextHolder.getBean(configClass);
    } catch (NoUniqueBeanDefinitionException e) {
      throw e;
    } catch (RuntimeException e) {
      try {
        return configClass.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException ex) {
        throw new IllegalStateException("Cannot create configuration " + configClass.getName(), ex);
      }
    }
  }
}
