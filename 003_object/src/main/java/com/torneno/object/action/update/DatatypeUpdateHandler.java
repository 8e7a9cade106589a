/*
 * Updates a data type's description and hidden state from a parameter dictionary, writes it back
 * through ExtendedTypeService and returns the id as a datatype-typed value. Keys missing from the
 * dictionary leave that property unchanged.
 */
package com.torneno.object.action.update;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.exceptions.InvalidNamespaceException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.ExtendedTypeService;

public class DatatypeUpdateHandler implements UpdateHandler {

  @Override
  public Value<?> update(Long id, Dictionary parameters, SelectContext selectContext)
      throws AppianObjectActionException {
    ExtendedTypeService ets = selectContext.findServiceMatch(ExtendedTypeService.class);
    Variant descriptionVariant = (Variant) parameters.get(ObjectPropertyName.DESCRIPTION.getParameterName());
    Variant hiddenVariant = (Variant) parameters.get(ObjectPropertyName.HIDDEN.getParameterName());

    // Properties are set on the fetched Datatype and are sent back only through updateType below.
    Datatype dt = ets.getType(id);
    if (descriptionVariant != null) {
      dt.setDescription((String) descriptionVariant.getValue());
    }
    if (hiddenVariant != null) {
      // As with the published flag on applications, hidden must be boolean-typed; other types
      // throw instead of being coerced.
      if (!Type.BOOLEAN.equals(hiddenVariant.getType())) {
        throw new AppianObjectRuntimeException("Data type hidden state must be a boolean");
      }
      // flag 4 marks the data type as hidden
      if (hiddenVariant.booleanValue()) {
        dt.addFlag(4);
      } else {
        dt.removeFlag(4);
      }
    }

    try {
      // Type and namespace validation failures become an action exception with the generic
      // unexpected-error code, which IdWithTypeHandlerUpdateImpl turns into an error dictionary.
      ets.updateType(dt);
    } catch (InvalidTypeException | InvalidNamespaceException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_UNEXPECTED_ERROR, e);
    }
    return Type.DATATYPE.valueOf(id.intValue());
  }
}
