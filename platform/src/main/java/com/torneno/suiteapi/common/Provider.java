package com.torneno.suiteapi.common;

/**
 * Supplies a value on demand.
 */
public interface Provider<T> {
  T get();
}
