/*
 * Returns the role maps of the given typed ids as a dictionary value. The
 * ConsolidatedSecurityService and TypeService it needs are looked up from the SelectContext on
 * each call.
 */
package com.torneno.object.action.security;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.action.ActionHelper;
import com.torneno.object.action.IdsWithTypes;
import com.torneno.object.action.IdsWithTypesHandler;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.type.TypeService;

public class GetRoleMapsHandler implements IdsWithTypesHandler{
  @Override
  public Value<?> handle(IdsWithTypes idsWithTypes, ActionHelper actionHelper, SelectContext selectContext) {
    // Without identifiers an empty dictionary is returned
    if (idsWithTypes != null && !idsWithTypes.isEmpty()) {
      ConsolidatedSecurityService service = selectContext.findServiceMatch(ConsolidatedSecurityService.class);
      // The ids are converted to TypedValues for the service. The RoleMapResult then renders
      // itself to a dictionary using the TypeService.
      RoleMapResult result = service.getRoleMaps(idsWithTypes.toTypedValues());
      TypeService ts = selectContext.findServiceMatch(TypeService.class);
      Value<Dictionary> dictionary = result.toDictionaryValue(ts);
      return dictionary;
    } else {
      return DictionaryBuilder.builder().buildValue();
    }
  }
}
