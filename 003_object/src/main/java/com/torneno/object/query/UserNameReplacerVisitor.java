/*
 * Rewrites query filters on username-typed properties so they compare against user IDs. The
 * filter's field is looked up as an object property. When that property is a username, its value
 * is swapped for IDs from a converter that already holds the mappings; filters on other properties
 * pass through unchanged.
 */
package com.torneno.object.query;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.TypedValues;
import com.google.common.base.Preconditions;

/**
 * A visitor that converts user names into user IDs.
 */
public class UserNameReplacerVisitor implements ComposableCriteriaVisitor.FilterVisitor<TypedValueFilter> {

    private final UserNameToUserIdConverter converter;

    public UserNameReplacerVisitor(UserNameToUserIdConverter converter) {
        this.converter = Preconditions.checkNotNull(converter);
    }

    @Override
    public Criteria filter(TypedValueFilter filter) {
        String field = filter.getField();
        ObjectPropertyName propertyName = ObjectPropertyName.getPropertyNameByExpressionName(field);
        if (Type.USERNAME.equals(propertyName.getType())) {
            TypedValue tv = filter.getValue();
            Long type = tv.getInstanceType();
            TypedValue userIdValue = null;
            if (AppianTypeLong.LIST_OF_USERNAME.equals(type)) {
                // A list value maps element by element, so a name with no user becomes a null
                // entry at the same position. The converter's convert() must already have run over
                // these names, or getAll throws IllegalStateException.
                userIdValue = TypedValues.tvIntegers(converter.getAll((String[]) tv.getValue()));
            }
            else if (AppianTypeLong.USERNAME.equals(type)) {
                userIdValue = TypedValues.tvInteger(converter.get((String) tv.getValue()));
            }

            // Any other instance type leaves userIdValue null, and the new filter is built with
            // that null value.
            return TypedValueQuery.TypedValueBuilder.FilterOpLiteral.newFilter(field, filter.getOperator(), userIdValue);
        }
        else {
            return filter;
        }
    }

}
