package com.torneno.common.query;

import com.torneno.suiteapi.type.TypedValue;

/**
 * A {@link Filter} whose value is a {@link TypedValue}.
 */
public class TypedValueFilter extends Filter<TypedValue> {

  public TypedValueFilter(String field, FilterOperator operator, TypedValue value) {
    super(field, operator, value);
  }
}
