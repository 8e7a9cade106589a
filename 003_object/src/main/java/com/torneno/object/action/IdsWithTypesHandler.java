package com.torneno.object.action;

import com.torneno.core.expr.portable.Value;
import com.torneno.object.selector.SelectContext;

/**
 * For implementing cases where we want an action to operate directly on a list of ids with their types
 */
public interface IdsWithTypesHandler {
  /**
   * ids carries parallel id and type lists plus the ids that failed selection and their codes.
   */
  Value<?> handle(IdsWithTypes ids, ActionHelper actionHelper, SelectContext selectContext);
}
