/*
 * Reads objects of type T by UUID. Single reads are required, and bulk reads are optional.
 */
package com.torneno.object.action.read;

import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.type.ObjectTypeInformationSupport;
import com.torneno.suiteapi.common.exceptions.InvalidOperationException;
import com.torneno.type.IsTypedValue;

import java.util.List;

public interface ObjectReadSupport<T extends IsTypedValue> extends ObjectTypeInformationSupport<T> {
  T read(String uuid) throws AppianObjectActionException;

  /**
   * Implementations that do not override this method reject every call, so callers must handle
   * InvalidOperationException.
   */
  default List<T> readObjects(String... uuids) throws InvalidOperationException {
    throw new InvalidOperationException("Unimplemented readObjects method");
  }
}
