/*
 * Reads an object of type T by UUID, inheriting the type id listing that providers use for
 * registration.
 */
package com.torneno.object.action.read;

import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.type.ObjectTypeInformationSupport;
import com.torneno.type.IsTypedValue;

public interface ObjectReadSupport<T extends IsTypedValue> extends ObjectTypeInformationSupport<T> {
  T read(String uuid) throws AppianObjectActionException;
}
