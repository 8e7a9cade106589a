package com.torneno.object.action.contents;

import com.torneno.core.expr.portable.Value;
import com.torneno.ix.GlobalIdMap;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;

/**
 * One implementation per container type. Failures meant for the user are thrown as
 * AppianObjectActionException, and the caller turns them into error results.
 */
public interface GetContentsHandler {
    /**
     * Returns the contents of the object identified by {@code value} as a GlobalIdMap.
     * 
     * @param value
     *            - the id of the container
     * @param selectContext
     *            - the select context
     * @return the contents of the content pointed to by {@code value}
     * @throws AppianObjectActionException
     */
    public GlobalIdMap getContentsAsGlobalIdMap(Value<?> value, SelectContext selectContext) throws AppianObjectActionException;
}
