package com.torneno.object.type.constant;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Default multiple constants validation.
 * An empty TypedValue[] is accepted as an empty list in addition to the valid array class.
 */
public class PrimitiveArrayValidator extends PrimitiveScalarValidator {

  public PrimitiveArrayValidator (Class validClass) {
    super(validClass);
  }

  @Override
  public boolean isValidType(Object value) {
    boolean isValidJavaType = super.isValidType(value);
    // Only an empty TypedValue[] is let through as an empty list. A non-empty TypedValue[] still
    // fails unless the valid class itself matches.
    boolean isEmptyList = value instanceof TypedValue[] && ((TypedValue[])value).length == 0;
    return isValidJavaType || isEmptyList;
  }

  @Override
  public TypedValue getTypedValue(Long type, Object value) {
    return new TypedValue(getListType(type), value);
  }

  @Override
  public TypedValue getNullTypedValue(Long type){
    return new TypedValue(getListType(type), null);
  }

  /**
   * Turns the element type into its list type, so error messages name the list type.
   */
  @Override
  public Type getType(Long type){
    return Type.getType(type).listOf();
  }

  private Long getListType(Long type){
    return getType(type).getTypeId();
  }

}
