/*
 * Writes role maps onto the objects named by idsWithTypes. It reads the required roleMap value and
 * turns it into a RoleMapDefinition and then a facade. It passes that facade and the identifiers
 * to ConsolidatedSecurityService, then wraps the outcome in a success or error dictionary.
 */
package com.torneno.object.action.security;

import com.torneno.core.API;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.action.ActionHelper;
import com.torneno.object.action.IdsWithTypes;
import com.torneno.object.action.IdsWithTypesHandler;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.RoleMapDefinition;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Locale;

public class SetRoleMapsHandler implements IdsWithTypesHandler {
  @VisibleForTesting static final String ROLE_MAPS_KEY = "roleMap";

  public SetRoleMapsHandler() {}

  @Override
  public Value<?> handle(IdsWithTypes idsWithTypes, ActionHelper actionHelper, SelectContext selectContext) {
    // Null or empty input returns an empty dictionary, before any service lookup or reading of
    // roleMap.
    if (null == idsWithTypes || idsWithTypes.isEmpty()) {
      return DictionaryBuilder.builder().buildValue();
    }

    TypeService ts = selectContext.findServiceMatch(TypeService.class);
    ConsolidatedSecurityService service = selectContext.findServiceMatch(ConsolidatedSecurityService.class);

    List<TypedValue> identifierTvs = idsWithTypes.toTypedValues();

    // The raw value is converted to a TypedValue because RoleMapDefinition is built from one
    // together with the TypeService.
    Value<?> value = actionHelper.getRequiredValue(ROLE_MAPS_KEY);
    TypedValue typedValue = API.valueToTypedValue(value);
    RoleMapDefinition definition = new RoleMapDefinition(typedValue, ts);

    RoleMapDefinitionFacade facade = RoleMapDefinitionFacade.facade(ts).fromDefinition(definition);

    RoleMapWriteResult writeResult;
    try {
      writeResult = service.setRoleMaps(identifierTvs, facade);
    } catch (AppianObjectActionException e) {
      ServiceContext sc = selectContext.getServiceContext();
      Locale locale = sc.getLocale();
      return ReturnDictionary.returnError(e.getLocalizedMessage(locale));
    }

    return ReturnDictionary.returnSuccess(writeResult.toDictionaryValue());
  }
}
