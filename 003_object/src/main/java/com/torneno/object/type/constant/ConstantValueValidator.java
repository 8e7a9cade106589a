/*
 * Checks constant values against a type id by choosing a validator from one of two immutable maps,
 * one for single values and one for lists. Each public method first checks that the type id is a
 * key in its map, then delegates to that validator, which returns the resulting TypedValue or
 * throws. A type id missing from the map raises an IllegalArgumentException that names the type.
 * Validators keep no state that varies between calls, so one instance is shared by several type
 * ids.
 */
package com.torneno.object.type.constant;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.ImmutableMap;

import java.sql.Time;
import java.util.Date;
import java.util.Map;

public final class ConstantValueValidator {

  /**
   * Only static methods are offered; the private constructor prevents instances.
   */
  private ConstantValueValidator(){
  }

  // scalar validators
  private final static Validator LONG_SCALAR_VALIDATOR = new PrimitiveScalarValidator(Long.class);
  /**
   * Shared instances; each validator holds only the Java class it accepts.
   */
  private final static Validator STRING_SCALAR_VALIDATOR = new PrimitiveScalarValidator(String.class);
  private final static Validator LOCAL_OBJECT_SCALAR_VALIDATOR = new PrimitiveScalarValidator(LocalObject.class);
  /**
   * Single-value validators keyed by type id. Boolean values are checked as Long, timestamps
   * accept a Date and are converted, and record type ids go through a record type lookup. The
   * Guava builder rejects duplicate keys when the class loads.
   */
  private static final Map <Long, Validator> SCALAR_VALIDATORS = new ImmutableMap.Builder <Long, Validator>()
      .put(AppianTypeLong.APPLICATION, LONG_SCALAR_VALIDATOR)
      .put(AppianTypeLong.BOOLEAN, LONG_SCALAR_VALIDATOR)
      .put(AppianTypeLong.COMMUNITY, LONG_SCALAR_VALIDATOR)
      .put(AppianTypeLong.DOCUMENT, LONG_SCALAR_VALIDATOR)
      .put(AppianTypeLong.FOLDER, LONG_SCALAR_VALIDATOR)
      .put(AppianTypeLong.GROUP, LONG_SCALAR_VALIDATOR)
      .put(AppianTypeLong.INTEGER, LONG_SCALAR_VALIDATOR)
      .put(AppianTypeLong.KNOWLEDGE_CENTER, LONG_SCALAR_VALIDATOR)
      .put(AppianTypeLong.PROCESS_MODEL, LONG_SCALAR_VALIDATOR)
      .put(AppianTypeLong.DATA_STORE_ENTITY, STRING_SCALAR_VALIDATOR)
      .put(AppianTypeLong.STRING, STRING_SCALAR_VALIDATOR)
      .put(AppianTypeLong.USERNAME, STRING_SCALAR_VALIDATOR)
      .put(AppianTypeLong.EMAIL_ADDRESS, STRING_SCALAR_VALIDATOR)
      .put(AppianTypeLong.DOCUMENT_OR_FOLDER, LOCAL_OBJECT_SCALAR_VALIDATOR)
      .put(AppianTypeLong.USER_OR_GROUP, LOCAL_OBJECT_SCALAR_VALIDATOR)
      .put(AppianTypeLong.EMAIL_RECIPIENT, LOCAL_OBJECT_SCALAR_VALIDATOR)
      .put(AppianTypeLong.DATE, new PrimitiveScalarValidator(Date.class))
      .put(AppianTypeLong.TIMESTAMP, new TimestampScalarValidator())
      .put(AppianTypeLong.DOUBLE, new PrimitiveScalarValidator(Double.class))
      .put(AppianTypeLong.RECORD_TYPE_ID, new RecordTypeScalarValidator())
      .put(AppianTypeLong.TIME, new PrimitiveScalarValidator(Time.class))
      .build();

  // array validators
  private final static Validator LONG_ARRAY_VALIDATOR = new PrimitiveArrayValidator(Long[].class);
  private final static Validator STRING_ARRAY_VALIDATOR = new PrimitiveArrayValidator(String[].class);
  private final static Validator LOCAL_OBJECT_ARRAY_VALIDATOR = new PrimitiveArrayValidator(LocalObject[].class);
  /**
   * List validators keyed by type id. Boolean, data store entity, date and timestamp have no entry
   * here, so validateMultipleValue rejects them even though validateScalarValue accepts them. Each
   * entry also accepts an empty TypedValue array as an empty list and produces a value of the list
   * type.
   */
  private static final Map <Long, Validator> ARRAY_VALIDATORS = new ImmutableMap.Builder <Long, Validator>()
      .put(AppianTypeLong.APPLICATION, LONG_ARRAY_VALIDATOR)
      .put(AppianTypeLong.COMMUNITY, LONG_ARRAY_VALIDATOR)
      .put(AppianTypeLong.DOCUMENT, LONG_ARRAY_VALIDATOR)
      .put(AppianTypeLong.FOLDER, LONG_ARRAY_VALIDATOR)
      .put(AppianTypeLong.GROUP, LONG_ARRAY_VALIDATOR)
      .put(AppianTypeLong.INTEGER, LONG_ARRAY_VALIDATOR)
      .put(AppianTypeLong.KNOWLEDGE_CENTER, LONG_ARRAY_VALIDATOR)
      .put(AppianTypeLong.PROCESS_MODEL, LONG_ARRAY_VALIDATOR)
      .put(AppianTypeLong.STRING, STRING_ARRAY_VALIDATOR)
      .put(AppianTypeLong.USERNAME, STRING_ARRAY_VALIDATOR)
      .put(AppianTypeLong.EMAIL_ADDRESS, STRING_ARRAY_VALIDATOR)
      .put(AppianTypeLong.DOCUMENT_OR_FOLDER, LOCAL_OBJECT_ARRAY_VALIDATOR)
      .put(AppianTypeLong.USER_OR_GROUP, LOCAL_OBJECT_ARRAY_VALIDATOR)
      .put(AppianTypeLong.EMAIL_RECIPIENT, LOCAL_OBJECT_ARRAY_VALIDATOR)
      .put(AppianTypeLong.DOUBLE, new PrimitiveArrayValidator(Double[].class))
      .put(AppianTypeLong.RECORD_TYPE_ID, new RecordTypeArrayValidator())
      .put(AppianTypeLong.TIME, new PrimitiveArrayValidator(Time[].class))
      .build();

  /**
   * For example, STRING with "" gives a STRING TypedValue holding null, STRING with "a" wraps the
   * string, and STRING with 5L throws IllegalArgumentException from the validator.
   */
  public static TypedValue validateScalarValue(Long type, Object value) {
    if (isValidScalarType(type)) {
      Validator validator = getScalarValidator(type);
      return validator.validate(type, value);
    }
    throw new IllegalArgumentException("Invalid scalar constant type: " + getTypeName(type));
  }

  /**
   * For example, INTEGER with new Long[]{1L, 2L} gives a TypedValue of the integer list type
   * holding that array.
   */
  public static TypedValue validateMultipleValue(Long type, Object value) {
    if (isValidArrayType(type)) {
      Validator validator = getArrayValidator(type);
      return validator.validate(type, value);
    }
    throw new IllegalArgumentException("Invalid array constant type: " + getTypeName(type));
  }

  /**
   * Used only to build error messages for ids with no validator.
   */
  private static String getTypeName(Long type) {
    return Type.getType(type).getTypeName();
  }

  private static Validator getScalarValidator(Long type) {
    return SCALAR_VALIDATORS.get(type);
  }

  /**
   * The membership check comes before the lookup because ImmutableMap.get returns null for an
   * absent key, and calling validate on that null would throw.
   */
  private static boolean isValidScalarType(Long type) {
    return SCALAR_VALIDATORS.keySet().contains(type);
  }

  private static Validator getArrayValidator(Long type) {
    return ARRAY_VALIDATORS.get(type);
  }

  private static boolean isValidArrayType(Long type) {
    return ARRAY_VALIDATORS.keySet().contains(type);
  }

}
