/*
 * Adapts a selection to an IdWithTypeHandler. It reads the id property of the first selected
 * object, splits it into a numeric id and a type, and delegates the rest to the handler. An empty
 * selection instead returns a localized "object does not exist" error dictionary.
 */
package com.torneno.object.action;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;

import java.util.Locale;

public class IdWithTypeActionHandler implements ActionHandler {
    private IdWithTypeHandler handler;
    
    public IdWithTypeActionHandler(IdWithTypeHandler handler) {
        this.handler = handler;
    }

    @Override
    public Value<?> handle(AppianObjectSelection selection, ActionHelper actionHelper, SelectContext selectContext) {
        // Only the id property is requested, since nothing else is read.
        Dictionary[] dictionaries = (Dictionary[]) selection.getDictionaries(null, ObjectPropertyName.ID).getResults();
        if(dictionaries.length == 0) {
            Locale locale = selectContext.getServiceContext().getLocale();
            return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST.getMessage(new LocaleFormatter(locale)));
        }
        // Only the first selected object is used, and any others are ignored.
        Dictionary resultDictionary = dictionaries[0];

        // The "id" entry is a Variant wrapping another Variant. The inner variant's type is the
        // object's type, and its value is an Integer that is widened to Long below.
        Variant typeId = (Variant) ((Variant) resultDictionary.get("id")).getValue();
        Type type = typeId.getType();
        Long id = ((Integer) typeId.getValue()).longValue();
        IdWithType idWithType = new IdWithType(id, type);
        return handler.handle(idWithType, actionHelper, selectContext);
    }
}
