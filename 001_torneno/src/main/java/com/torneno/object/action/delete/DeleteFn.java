/*
 * Single-method callback that deletes one object, signalling missing privileges or a missing
 * object through checked exceptions.
 */
package com.torneno.object.action.delete;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;

public interface DeleteFn<T> {
  void delete(T t) throws InsufficientPrivilegesException, ObjectNotFoundException;
}
