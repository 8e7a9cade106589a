/*
 * Two concurrent maps, both keyed by property key, hold the registered properties and the values
 * administrators set. setValue accepts only registered properties with valid values, while
 * getValue answers for any property it is given.
 */
package com.torneno.suite.cfg.adminconsole;

import com.torneno.suite.cfg.adminconsole.property.AdministeredConfigurationProperty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The administered settings of one namespace. A setting's value is the one last set, else the
 * system property "namespace.key", else its default; values below the minimum are refused.
 */
public class AdministeredConfiguration {
  private final String namespace;
  private final Map<String, AdministeredConfigurationProperty<?>> properties = new ConcurrentHashMap<>();
  private final Map<String, Object> values = new ConcurrentHashMap<>();

  public AdministeredConfiguration(String namespace) {
    this.namespace = namespace;
  }

  public AdministeredConfiguration addProperty(AdministeredConfigurationProperty<?> property) {
    properties.put(property.getKey(), property);
    return this;
  }

  /**
   * For example, take namespace "x" and key "limit" with nothing set, system property x.limit=" 5
   * ", default 20 and minimum 10. parse trims the text to 5, isValid refuses it, and 20 is
   * returned.
   */
  public <T extends Comparable<T>> Object getValue(AdministeredConfigurationProperty<T> property) {
    Object value = values.get(property.getKey());
    if (value != null) {
      return value;
    }
    String text = System.getProperty(namespace + "." + property.getKey());
    if (text != null) {
      // Integer text that fails to parse falls back to the default instead of failing the read.
      try {
        T parsed = property.parse(text);
        if (property.isValid(parsed)) {
          return parsed;
        }
      } catch (NumberFormatException e) {
        // fall back to the default
      }
    }
    return property.getDefaultValue();
  }

  public <T extends Comparable<T>> void setValue(AdministeredConfigurationProperty<T> property, T value) {
    // Only the key is compared, so a property object with the same key as a registered one is
    // accepted.
    if (!properties.containsKey(property.getKey())) {
      throw new IllegalArgumentException("No property " + property.getKey() + " in " + namespace);
    }
    if (!property.isValid(value)) {
      throw new IllegalArgumentException("Invalid value for " + namespace + "." + property.getKey() + ": " + value);
    }
    // From now on this value wins over the system property. null is never stored, because isValid
    // refuses it.
    values.put(property.getKey(), value);
  }
}
