/*
 * Contract for per-type updates: apply the parameter dictionary to the object with the given id
 * and return a result value.
 */
package com.torneno.object.action.update;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;

public interface UpdateHandler {
  Value<?> update(Long id, Dictionary parameters, SelectContext selectContext) throws AppianObjectActionException;
}
