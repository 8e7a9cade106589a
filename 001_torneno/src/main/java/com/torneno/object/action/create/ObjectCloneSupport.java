/*
 * Contract for cloning one object of type T, returning the copy's outcome as an ObjectSaveResult
 * or throwing AppianObjectActionException.
 */
package com.torneno.object.action.create;

import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.type.ObjectTypeInformationSupport;

public interface ObjectCloneSupport<T> extends ObjectTypeInformationSupport<T>  {
  ObjectSaveResult clone(T cloneObject) throws AppianObjectActionException;
}
