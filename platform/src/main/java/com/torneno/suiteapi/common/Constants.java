package com.torneno.suiteapi.common;

/**
 * Constants shared by the engine services' paged calls.
 */
public final class Constants {
  public static final int SORT_ORDER_ASCENDING = 0;

  private Constants() {
  }
}
