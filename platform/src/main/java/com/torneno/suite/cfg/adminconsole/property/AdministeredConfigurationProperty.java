package com.torneno.suite.cfg.adminconsole.property;

/**
 * A setting administrators can change: its key, its default and the least value it may take.
 */
public class AdministeredConfigurationProperty<T extends Comparable<T>> {
  private final String key;
  private final T defaultValue;
  private final T minimum;

  public AdministeredConfigurationProperty(String key, T defaultValue, T minimum) {
    this.key = key;
    this.defaultValue = defaultValue;
    this.minimum = minimum;
  }

  public String getKey() {
    return key;
  }

  public T getDefaultValue() {
    return defaultValue;
  }

  /**
   * Whether the value may be set: it is not null and not below the minimum.
   */
  public boolean isValid(T value) {
    return value != null && (minimum == null || value.compareTo(minimum) >= 0);
  }

  /**
   * Reads a value of this property's type from text.
   */
  public T parse(String text) {
    return (T) (defaultValue instanceof Boolean ? Boolean.valueOf(text.trim())
      : defaultValue instanceof Integer ? Integer.valueOf(text.trim()) : text);
  }
}
