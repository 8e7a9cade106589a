package com.torneno.object.action.security;

import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Responsible for collecting, transforming role maps for the objects this service supports.
 * An object cannot be added to a role map unless it is a valid, non-null {@link TypedValue}.
 */
public interface RoleMapCollectorAndTransformer  {
  /**
   * Add an object to the set of objects we want role maps for.
   *
   * @param identifier non-null typedvalue that specifies a property we are fetching a {@code RoleMap} for.
   */
  void addIdentifier(TypedValue identifier);

  /**
   * Lets callers skip collectAndTransform when no identifier has been added.
   */
  boolean hasIdentifiers();

  RoleMapResult collectAndTransform();

  /**
   * Write counterpart of collectAndTransform. Applies the definition to the identifiers added so
   * far.
   */
  RoleMapWriteResult reverseTransformAndSave(RoleMapDefinitionFacade roleMapDefinitionFacade) throws AppianObjectActionException;
}
