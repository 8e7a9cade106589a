package com.torneno.suiteapi.content;

/**
 * Constants of the content engine: version selectors, name uniqueness modes, roots and columns.
 */
public final class ContentConstants {
  public static final Integer VERSION_CURRENT = -1;
  public static final int UNIQUE_NONE = 0;
  public static final int UNIQUE_FOR_TYPE = 1;
  public static final int UNIQUE_FOR_ALL = 2;
  public static final Long KNOWLEDGE_ROOT = 1L;
  public static final Long COMMUNITY_ROOT = 2L;
  public static final int COLUMN_ATTRIBUTES = 1;
  public static final int RM_AGGREGATE = 1;

  private ContentConstants() {
  }
}
