/*
 * Adapts an ObjectCloneSupport to the clone-handler interface: the incoming value is converted to
 * a typed value, turned into the support's object type, cloned, and the clone's result value is
 * returned.
 */
package com.torneno.object.action.create;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;

public class ObjectCloneSupportHandler<T> implements CloneHandler {

  private final ObjectCloneSupport<T> objectCloneSupport;

  public ObjectCloneSupportHandler(ObjectCloneSupport<T> objectCloneSupport) {
    this.objectCloneSupport = objectCloneSupport;
  }

  @Override
  public Value<?> clone(Value<?> value, Value<?> id, SelectContext selectContext) throws AppianObjectActionException {
    T object = objectCloneSupport.objectFromTv(API.valueToTypedValue(value));
    // getResultValue falls back to converting the identifier when the clone result carries no
    // explicit value.
    return objectCloneSupport.clone(object).getResultValue();
  }
}
