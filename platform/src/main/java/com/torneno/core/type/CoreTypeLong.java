package com.torneno.core.type;

/**
 * Ids of the platform's core design object types that have no portable constant.
 */
public final class CoreTypeLong {
  public static final Long FEATURE_FLAG = 300L;
  public static final Long PORTAL = 301L;
  public static final Long TRANSLATION_SET_DESIGN_OBJECT = 302L;
  public static final Long TRANSLATION_STRING_DESIGN_OBJECT = 303L;

  private CoreTypeLong() {
  }
}
