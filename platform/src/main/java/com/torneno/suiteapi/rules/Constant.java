package com.torneno.suiteapi.rules;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.type.TypedValue;

/**
 * A constant: its value and the value's type are held in its attributes.
 */
public class Constant extends Content {
  private static final String VALUE = "value";
  private static final String RETURN_TYPE = "returnType";

  public Object getValue() {
    return getAttributes().get(VALUE);
  }

  public void setTypedValue(TypedValue typedValue) {
    getAttributes().put(RETURN_TYPE, typedValue.getInstanceType());
    getAttributes().put(VALUE, typedValue.getValue());
  }
}
