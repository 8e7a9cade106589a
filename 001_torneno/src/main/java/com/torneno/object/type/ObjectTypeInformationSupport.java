/*
 * Turns a TypedValue into a T for the type ids it supports.
 */
package com.torneno.object.type;

import com.torneno.suiteapi.type.TypedValue;

public interface ObjectTypeInformationSupport<T> extends HasTypeIds {
  T objectFromTv(TypedValue tv);

}
