/*
 * Reads one object of a given kind by UUID, using services from the select context, as a portable
 * Value.
 */
package com.torneno.object.action.read;

import com.torneno.core.expr.portable.Value;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;

public interface UuidReadHandler {
  Value<?> read(String uuid, SelectContext selectContext) throws AppianObjectActionException;
}
