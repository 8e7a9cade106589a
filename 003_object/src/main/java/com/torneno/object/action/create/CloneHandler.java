package com.torneno.object.action.create;

import com.torneno.core.expr.portable.Value;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;

/**
 * Clones Appian objects via the Create/Save Object function.
 */
public interface CloneHandler {
  /**
   * Performs the clone logic.
   *
   * @param value         Values to use in the clone operation. Not all clone operations use values.
   * @param id            Id of the object to use in the cloning operation
   * @param selectContext context providing the services used by the clone operation
   * @return the value identifying the cloned object
   * @throws AppianObjectActionException if the clone operation fails
   */
  Value<?> clone(Value<?> value, Value<?> id, SelectContext selectContext) throws AppianObjectActionException;
}
