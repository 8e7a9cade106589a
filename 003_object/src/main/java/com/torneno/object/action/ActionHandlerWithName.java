package com.torneno.object.action;

import com.torneno.core.expr.server.fn.object.ObjectActionName;

/**
 * An ActionHandler that also reports the name of the action it implements.
 */
public interface ActionHandlerWithName extends ActionHandler {

	/**
	 * Name of the action this handler implements.
	 */
	public ObjectActionName getActionName();

}
