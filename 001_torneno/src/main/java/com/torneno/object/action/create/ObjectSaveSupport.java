/*
 * Contract for saving one object of type T, returning its identifier and result value in an
 * ObjectSaveResult.
 */
package com.torneno.object.action.create;

import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.type.ObjectTypeInformationSupport;

public interface ObjectSaveSupport<T> extends ObjectTypeInformationSupport<T> {
    ObjectSaveResult save(T object) throws AppianObjectActionException;
}
