/*
 * Holds the ids of the platform's built-in types as boxed Long constants, plus list type ids built
 * from them. The ids are not contiguous and not declared in numeric order (DATATYPE 80 comes after
 * DATA_STORE 82). Every scalar id shown is below 1000, so adding LIST_OFFSET can never produce a
 * list id that equals one of these scalar ids.
 */
package com.torneno.type;

/**
 * The ids of the platform's built-in types. A list type's id is its element type's id plus
 * {@link #LIST_OFFSET}.
 */
public final class AppianTypeLong {
  /**
   * A primitive long, so each list id below is computed by unboxing the element id and boxing the
   * sum.
   */
  public static final long LIST_OFFSET = 1000L;

  /**
   * These are Long objects, not compile-time constants, so compare them with equals rather than
   * ==. Long.valueOf only guarantees shared instances for -128 to 127, so ids such as 200 or 1001
   * may be different objects.
   */
  public static final Long INTEGER = 1L;
  public static final Long DOUBLE = 2L;
  public static final Long STRING = 3L;
  public static final Long USERNAME = 4L;
  public static final Long GROUP = 5L;
  public static final Long USER_OR_GROUP = 6L;
  public static final Long DATE = 7L;
  public static final Long TIME = 8L;
  public static final Long TIMESTAMP = 9L;
  public static final Long EMAIL_ADDRESS = 10L;
  public static final Long EMAIL_RECIPIENT = 11L;
  public static final Long FOLDER = 12L;
  public static final Long DOCUMENT = 13L;
  public static final Long DOCUMENT_OR_FOLDER = 14L;
  public static final Long CONTENT_ITEM = 15L;
  public static final Long CONTENT_FOLDER = 16L;
  public static final Long CONTENT_DOCUMENT = 17L;
  public static final Long FORUM = 18L;
  public static final Long KNOWLEDGE_CENTER = 19L;
  public static final Long COMMUNITY = 20L;
  public static final Long CONTENT_KNOWLEDGE_CENTER = 21L;
  public static final Long CONTENT_COMMUNITY = 22L;
  public static final Long PROCESS_MODEL = 23L;
  public static final Long PROCESS = 24L;
  public static final Long BOOLEAN = 25L;
  public static final Long PAGE = 26L;
  public static final Long PORTLET = 27L;
  public static final Long EXPRESSION = 28L;
  public static final Long CONTENT = 29L;
  public static final Long CONTENT_CUSTOM = 30L;
  public static final Long VARIANT = 31L;
  public static final Long DICTIONARY = 32L;
  public static final Long MAP = 33L;
  public static final Long TYPE = 34L;
  public static final Long NULL = 35L;
  public static final Long RECORD = 36L;
  public static final Long SAFE_URI = 37L;
  public static final Long CONTENT_RULE = 38L;
  public static final Long CONTENT_FREEFORM_RULE = 39L;
  public static final Long CONTENT_CONSTANT = 40L;
  public static final Long GROUP_TYPE = 41L;
  public static final Long RULE = 42L;
  public static final Long ADMINISTERED_PROPERTY = 43L;
  public static final Long THIRD_PARTY_CREDENTIALS = 44L;
  public static final Long EXTERNAL_SYSTEM_ID = 45L;
  public static final Long STRING_KEY = 46L;
  public static final Long INTEGER_KEY = 47L;
  public static final Long DATA_SOURCE = 48L;
  public static final Long DATA_STORE_ENTITY = 49L;
  public static final Long RECORD_TYPE_ID = 50L;
  public static final Long PORTAL_PAGE = 51L;
  public static final Long DATA_STORE = 82L;
  public static final Long DATATYPE = 80L;
  public static final Long QUERY_RULE = 84L;
  public static final Long RULE_FOLDER = 85L;
  public static final Long APPLICATION = 86L;
  public static final Long TEMPO_FEED = 87L;
  public static final Long PROCESS_MODEL_FOLDER = 200L;
  public static final Long TEMPO_REPORT = 218L;
  public static final Long TASK_REPORT = 220L;
  public static final Long RECORD_TYPE = 228L;
  public static final Long WEB_API = 232L;
  public static final Long SITE = 236L;
  public static final Long DECISION_TABLE = 248L;
  public static final Long UI_CONTAINER = 260L;
  public static final Long QUICK_APP = 270L;

  /**
   * Worked value: INTEGER 1 + 1000 = 1001. These fields must stay below the element constants they
   * use. Static fields that are not compile-time constants are initialised in textual order, so
   * moving a line above its element constant would unbox a still-null Long and throw
   * NullPointerException during class initialisation.
   */
  public static final Long LIST_OF_INTEGER = INTEGER + LIST_OFFSET;
  public static final Long LIST_OF_STRING = STRING + LIST_OFFSET;
  public static final Long LIST_OF_BOOLEAN = BOOLEAN + LIST_OFFSET;
  public static final Long LIST_OF_USERNAME = USERNAME + LIST_OFFSET;
  public static final Long LIST_OF_USER_OR_GROUP = USER_OR_GROUP + LIST_OFFSET;
  /**
   * VARIANT 31 + 1000 = 1031; STRING gives 1003, BOOLEAN 1025, USERNAME 1004 and USER_OR_GROUP
   * 1006.
   */
  public static final Long LIST_OF_VARIANT = VARIANT + LIST_OFFSET;

  /**
   * Only holds constants, so it is never instantiated.
   */
  private AppianTypeLong() {
  }
}
