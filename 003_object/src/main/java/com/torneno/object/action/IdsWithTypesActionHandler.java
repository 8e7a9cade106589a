/*
 * Turns the rows of an object selection into two index-aligned lists of numeric ids and their
 * types, then passes them to the wrapped IdsWithTypesHandler together with the selection's failed
 * ids and their codes. handle fetches only the ID property of each selected object and unwraps it
 * from its Variant. Rows whose id is neither an Integer nor a Variant are skipped, so the ids and
 * types lists always stay the same length.
 */
package com.torneno.object.action;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.ResultPage;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public class IdsWithTypesActionHandler implements ActionHandler {
  private IdsWithTypesHandler handler;

  public IdsWithTypesActionHandler(IdsWithTypesHandler handler) {
    this.handler = handler;
  }

  @Override
  public Value<?> handle(AppianObjectSelection selection, ActionHelper actionHelper, SelectContext selectContext) {
    ResultPage resultPage = selection.getDictionaries(null, ObjectPropertyName.ID);
    Long[] failedIds = resultPage.getFailedIds();
    Integer[] codesForFailedIds = resultPage.getCodesForFailedIds();

    Dictionary[] dictResults = (Dictionary[]) resultPage.getResults();
    List<Long> ids = Lists.newArrayList();
    List<Type> types = Lists.newArrayList();

    List<Long> failedIdsList = Arrays.asList(failedIds);
    List<Integer> codesForFailedIdsList = Arrays.asList(codesForFailedIds);

    for (int i = 0; i < dictResults.length; i++) {
      Variant idVariant = (Variant) dictResults[i].get(ObjectPropertyName.ID.getParameterName());
      Object value = idVariant.getValue();
      Long id = null;
      Type type = null;

      // A plain Integer means the outer Variant is itself the typed id, so its type is used; for
      // example, an Integer 42 becomes id 42L with that variant's type.
      if (value instanceof Integer) {
        id = Long.valueOf((Integer) value);
        type = idVariant.getType();

      } else if (value instanceof Variant) {
        // A nested Variant carries the typed id one level down, and its value must be an Integer
        // for the cast to succeed.
        Variant wrapped = (Variant) value;
        id = Long.valueOf((Integer) wrapped.getValue());
        type = wrapped.getType();
      } else {
        continue;
      }
      ids.add(id);
      types.add(type);
    }

    IdsWithTypes idsWithTypes = new IdsWithTypes(ids, types, failedIdsList, codesForFailedIdsList);
    return handler.handle(idsWithTypes, actionHelper, selectContext);
  }
}
