/*
 * Dispatches a generic update request to the UpdateHandler registered for the object's type,
 * passing the id and the dictionary stored under the "updates" key. Successful results are wrapped
 * in a success dictionary, and AppianObjectActionException becomes a localized error dictionary.
 * Unsupported types throw a runtime exception.
 */
package com.torneno.object.action.update;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.action.ActionHelper;
import com.torneno.object.action.IdWithType;
import com.torneno.object.action.IdWithTypeHandler;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.services.ServiceContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;

public class IdWithTypeHandlerUpdateImpl implements IdWithTypeHandler {
  /**
   * Required action parameter holding the dictionary of property updates handed to the handler.
   */
  static final String PARAMETERS_KEY = "updates";

  private final Map<Type, UpdateHandler> updateHandlers;


  public IdWithTypeHandlerUpdateImpl() {
    // The default registry supports only applications and data types; any other type fails in
    // handle.
    updateHandlers = ImmutableMap.<Type, UpdateHandler>builder()
        .put(Type.APPLICATION, new ApplicationUpdateHandler())
        .put(Type.DATATYPE, new DatatypeUpdateHandler())
        .build();
  }

  @VisibleForTesting
  IdWithTypeHandlerUpdateImpl(Map<Type, UpdateHandler> updateHandlers) {
    this.updateHandlers = updateHandlers;
  }


  @Override
  public Value<?> handle(IdWithType idWithType, ActionHelper actionHelper, SelectContext selectContext) {
    final Type type = idWithType.getType();
    final UpdateHandler handler = updateHandlers.get(type);

    if (handler == null) {
      throw new AppianObjectRuntimeException("Invalid type for update: " + type.getTypeName());
    }
    final Long id = idWithType.getId();
    // This is read only after the type check, so an unsupported type fails before a missing
    // "updates" parameter is reported.
    final Value<Dictionary> parametersValue = actionHelper.getRequiredValue(PARAMETERS_KEY);
    final Dictionary parameters = (Dictionary) parametersValue.getValue();

    try {
      Value<?> result = handler.update(id, parameters, selectContext);
      return ReturnDictionary.returnSuccess(result);
    } catch (AppianObjectActionException e) {
      ServiceContext serviceContext = selectContext.getServiceContext();
      Locale locale = serviceContext.getLocale();
      String localizedErrorMessage = e.getLocalizedMessage(locale);
      return ReturnDictionary.returnError(localizedErrorMessage);
    }
  }
}
