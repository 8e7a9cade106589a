package com.torneno.object.type.constant;

import com.torneno.suiteapi.type.TypedValue;

/**
 * The implementations here return a null TypedValue for null-like input and throw
 * IllegalArgumentException for a value of the wrong class.
 */
public interface Validator {

  /**
   * Validates the provided value against the provided type and returns the appropriate TypedValue.
   */
  TypedValue validate(Long type, Object value);

}
