/*
 * Contract for the older create path: turn an action value into a saved object and report its
 * result, or throw a checked action failure.
 */
package com.torneno.object.action.create;

import com.torneno.core.expr.portable.Value;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;

/**
 * @deprecated new implementations should use {@link ObjectSaveSupport}
 */
@Deprecated
public interface CreateHandler {

  public ObjectSaveResult create (Value<?> value, SelectContext selectContext) throws AppianObjectActionException;
}
