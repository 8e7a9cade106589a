package com.torneno.object.action.delete;

import com.torneno.object.type.ObjectTypeInformationSupport;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Representation of a support for deleting a particular type of object.
 * @param <T>
 */
public interface ObjectDeleteSupport<T> extends ObjectTypeInformationSupport<T>  {
  DeleteResult delete(TypedValue input);
}
