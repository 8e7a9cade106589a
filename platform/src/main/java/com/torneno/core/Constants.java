package com.torneno.core;

/**
 * Storage of the Boolean type's two values.
 */
public final class Constants {
  public static final Integer BOOLEAN_TRUE = 1;
  public static final Integer BOOLEAN_FALSE = 0;

  private Constants() {
  }
}
