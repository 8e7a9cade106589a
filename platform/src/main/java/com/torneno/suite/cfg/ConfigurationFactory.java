/*
 * Caches one instance per configuration class in a concurrent map, so every caller of a class
 * shares the same object.
 */
package com.torneno.suite.cfg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the one instance of each configuration class, made with its no-argument constructor.
 */
public final class ConfigurationFactory {
  private static final Map<Class<?>, Object> CONFIGURATIONS = new ConcurrentHashMap<>();

  private ConfigurationFactory() {
  }

  public static <T> T getConfiguration(Class<T> configurationClass) {
    // computeIfAbsent runs the constructor at most once per class, even when several threads ask
    // first at the same time. cast returns the caller's type without an unchecked warning.
    return configurationClass.cast(CONFIGURATIONS.computeIfAbsent(configurationClass, c -> {
      try {
        return c.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        // Reached when there is no accessible no-argument constructor or the constructor fails.
        // Nothing is cached, so the next call tries again.
        throw new IllegalStateException("Cannot create configuration " + c.getName(), e);
      }
    }));
  }
}
