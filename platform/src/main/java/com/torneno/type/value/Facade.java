package com.torneno.type.value;

/**
 * A read-only view of a value that reaches into its fields by name.
 */
public interface Facade<T> {

  /**
   * The view of the field or dictionary entry with this name.
   */
  Facade<T> valAt(String key);

  T wrapped();
}
