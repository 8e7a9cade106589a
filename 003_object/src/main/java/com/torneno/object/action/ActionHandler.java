package com.torneno.object.action;

import com.torneno.core.expr.portable.Value;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.selector.SelectContext;

/**
 * An object action is an implementation of the ActionHandler which implements the shared logic of a particular type. 
 */
@Deprecated
public interface ActionHandler {
	
	/**
	 * Runs this action on the selected objects, reading parameters from the helper and services
	 * from the select context.
	 */
	public Value<?> handle(AppianObjectSelection selection, ActionHelper actionHelper, SelectContext selectContext);

}
