/*
 * Validates a single value that must be an instance of one Java class. validate maps null-like
 * input to a typed null, rejects values of any other class with an IllegalArgumentException, and
 * otherwise wraps the value under the given type id. Subclasses override the protected hooks to
 * change the type check, the wrapping, the null result, or the type named in errors.
 */
package com.torneno.object.type.constant;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.base.Strings;

/**
 * Default single constants validation.
 */
public class PrimitiveScalarValidator implements Validator {

  /**
   * Checked with isInstance, so subclasses of this class pass too; for example a
   * java.sql.Timestamp passes a Date check.
   */
  protected final Class validClass;

  public PrimitiveScalarValidator (Class validClass) {
    this.validClass = validClass;
  }

  /**
   * Recursive: null, an empty String, or a TypedValue whose own value is null-like all count as
   * null. A blank string of spaces does not.
   */
  protected boolean isNullValue(Object value) {
    return  (value == null) ||
        ((value instanceof String) && Strings.isNullOrEmpty((String)value)) ||
        ((value instanceof TypedValue) && isNullValue(((TypedValue)value).getValue()));
  }

  protected boolean isValidType(Object value) {
    return validClass.isInstance(value);
  }

  protected TypedValue getTypedValue(Long type, Object value){
    return new TypedValue(type, value);
  }

  protected TypedValue getNullTypedValue(Long type){
    return new TypedValue(type, null);

  }

  protected Type getType(Long type){
    return Type.getType(type);
  }

  @Override
  public TypedValue validate(Long type, Object value) {
    // The null check runs before the type check, so "" given for a Long type yields a typed null
    // instead of an error.
    if (isNullValue(value)) {
      return getNullTypedValue(type);
    }
    if (!isValidType(value)){
      throw invalidValueForTypeException(value, getType(type));
    }
    return getTypedValue(type, value);
  }

  protected static IllegalArgumentException invalidValueForTypeException(Object value, Type type) {
    return new IllegalArgumentException(value + " is not a valid value for " + type.getTypeName());
  }

}
