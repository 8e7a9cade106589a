/*
 * Reads an object by UUID and type and wraps the outcome in a success or error return dictionary.
 * A support registered under the type's id in the ObjectReadSupportProvider wins, and its
 * IsTypedValue result is converted to a portable Value. Otherwise the UuidReadHandler map keyed by
 * Type is used, which by default holds only the datatype handler.
 */
package com.torneno.object.action.read;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.action.ActionHandler;
import com.torneno.object.action.ActionHelper;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.IsTypedValue;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;

/**
 * Action handler for reading an object from the server as specified by a global unique identifier (UUID) and
 * a type. Types with a registered {@link ObjectReadSupport} are read through it; other types fall back to
 * the configured {@link UuidReadHandler}s.
 */
public class UuidReadActionHandler implements ActionHandler {

  private static final String UUID = "uuid";
  private static final String TYPE = "type";

  private final Map<Type, UuidReadHandler> readHandlers;

  public UuidReadActionHandler() {
    // The default wiring maps Type.DATATYPE alone, so any other type without a registered
    // ObjectReadSupport reaches the runtime exception in handle.
    readHandlers = ImmutableMap.<Type, UuidReadHandler>builder()
        .put(Type.DATATYPE, new DatatypeXsdSchemaUuidReadHandler())
        .build();
  }

  @VisibleForTesting
  UuidReadActionHandler(Map<Type, UuidReadHandler> readHandlers) {
    this.readHandlers = readHandlers;
  }

  @Override
  public Value<?> handle(AppianObjectSelection selection,
      ActionHelper actionHelper, SelectContext selectContext) {
    // Both parameters are required; the casts assume the action helper delivers a String for uuid
    // and a Type for type.
    String uuid = (String) actionHelper.getRequiredValue(UUID).getValue();
    Type type = (Type) actionHelper.getRequiredValue(TYPE).getValue();
    ObjectReadSupportProvider provider = selectContext.findServiceMatch(ObjectReadSupportProvider.class);
    Optional<ObjectReadSupport> optionalSupport = provider.get(type.getTypeId());
    if(optionalSupport.isPresent()){
      ObjectReadSupport support = optionalSupport.get();
      try {
        IsTypedValue dto = support.read(uuid);
        // The DTO's datatype id and raw value are paired into a TypedValue, the form
        // API.typedValueToValue takes.
        TypedValue tv = new TypedValue(dto.datatype().getId(), dto.value());
        Value dtoValue = API.typedValueToValue(tv);
        return ReturnDictionary.returnSuccess(dtoValue);
      } catch (AppianObjectActionException e) {
        ServiceContext serviceContext = selectContext.getServiceContext();
        Locale locale = serviceContext.getLocale();
        // Errors on this path are localized to the service context's locale here, whereas the
        // fallback path hands the exception to returnError directly.
        String localizedErrorMessage = e.getLocalizedMessage(locale);
        return ReturnDictionary.returnError(localizedErrorMessage);
      }
    } else {
      UuidReadHandler readHandler = readHandlers.get(type);
      if (readHandler == null) {
        // An unknown type is thrown rather than returned as an error dictionary, so the caller
        // sees a runtime failure.
        throw new AppianObjectRuntimeException("Invalid type for read handler: " + type.getTypeName());
      }
      try {
        Value<?> result = readHandler.read(uuid, selectContext);
        return ReturnDictionary.returnSuccess(result);
      } catch (AppianObjectActionException e) {
        return ReturnDictionary.returnError(selectContext, e);
      }
    }
  }
}
