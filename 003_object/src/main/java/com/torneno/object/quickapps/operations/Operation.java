/*
 * Defines a named step that turns one context into the next and can undo it.
 */
package com.torneno.object.quickapps.operations;

public interface Operation {

	String getName();

	OperationContext invoke(OperationContext ctx) throws Exception;

	OperationContext revert(OperationContext ctx) throws Exception;
}
