package com.torneno.object.type;

import com.torneno.object.action.create.ObjectSaveSupport;
import com.torneno.object.action.delete.ObjectDeleteSupport;

/**
 * This interface is used for a certain type of object in Appian.
 *
 * @param <T> The type of object
 */
public interface ObjectType<T> extends ObjectTypeInformationSupport<T>, ObjectSaveSupport<T>, ObjectDeleteSupport<T> {

}
