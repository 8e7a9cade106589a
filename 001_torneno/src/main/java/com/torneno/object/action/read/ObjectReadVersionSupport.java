/*
 * Reads one object of type T by UUID at a given version, throwing AppianObjectActionException on
 * failure.
 */
package com.torneno.object.action.read;

import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.type.ObjectTypeInformationSupport;
import com.torneno.type.IsTypedValue;

public interface ObjectReadVersionSupport<T extends IsTypedValue> extends ObjectTypeInformationSupport<T> {
  T read(String uuid, Integer version) throws AppianObjectActionException;
}
