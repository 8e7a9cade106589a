/*
 * Callback contract for actions that operate on a single object identified by its id and type.
 */
package com.torneno.object.action;

import com.torneno.core.expr.portable.Value;
import com.torneno.object.selector.SelectContext;

public interface IdWithTypeHandler {
    Value<?> handle(IdWithType idWithType, ActionHelper actionContext, SelectContext selectContext);
}
