/*
 * Rewrites the filters of an object query before it runs. Each filter's field is resolved to an
 * ObjectPropertyName, and then the filter is dropped if its property is ignored, handed to a
 * per-property visitor if one is registered, or rebuilt against the property's backend name. The
 * or, and and not callbacks all take that path and append to the list they are given. filter() is
 * the per-filter hook: it turns the object-type filter into an empty AND group and normalises ID
 * values into integer typed values.
 */
package com.torneno.object.query;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.util.TypedValues;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Appian objects use ObjectPropertyName strings for filters.  This visitor can filter out
 * ignored properties, map them to their backend property names, or replace them with custom implementations.
 */
public class EntityFilterSanitizingVisitor implements ComposableCriteriaVisitor.CriteriaListBuilder<TypedValueFilter>,
        ComposableCriteriaVisitor.FilterVisitor<TypedValueFilter>
{
    /**
     * Custom rewriters keyed by property; a property with an entry here is rewritten by its
     * visitor instead of being mapped to a backend name.
     */
    private final Map<ObjectPropertyName, ComposableCriteriaVisitor.FilterVisitor<TypedValueFilter>> visitorForName;
    /**
     * Properties whose filters are dropped; this set is checked before visitorForName, so an
     * ignored property is never rewritten.
     */
    private final Set<ObjectPropertyName> ignoredPropertySet;

    public EntityFilterSanitizingVisitor(Map<ObjectPropertyName, ComposableCriteriaVisitor.FilterVisitor<TypedValueFilter>> visitorForName,
                                         Set<ObjectPropertyName> ignoredPropertySet)
    {
        this.visitorForName = visitorForName;
        this.ignoredPropertySet = ignoredPropertySet;
    }

    /**
     * All three logical callbacks share one path, so the kind of group does not change how a child
     * filter is treated.
     */
    @Override
    public List<Criteria> onOrFilter(List<Criteria> existing, TypedValueFilter filter)
    {
        return addFilterIfNotIgnored(existing, filter);
    }
    
    @Override
    public List<Criteria> onAndFilter(List<Criteria> existing, TypedValueFilter filter)
    {
        return addFilterIfNotIgnored(existing, filter);
    }

    @Override
    public List<Criteria> onNotFilter(List<Criteria> existing, TypedValueFilter filter)
    {
        return addFilterIfNotIgnored(existing, filter);
    }

    /**
     * Mutates and returns the given list. It returns the list unchanged for an ignored property,
     * and returns null instead of the list when a registered visitor yields null, so callers must
     * handle a null result.
     */
    @VisibleForTesting
    List<Criteria> addFilterIfNotIgnored(List<Criteria> existing, TypedValueFilter filter)
    {
        ObjectPropertyName propertyName = ObjectPropertyName.getPropertyNameByExpressionName(filter.getField());

        if (ignoredPropertySet.contains(propertyName)) {
            return existing;
        }

        ComposableCriteriaVisitor.FilterVisitor<TypedValueFilter> filterVisitor = visitorForName.get(propertyName);

        if (filterVisitor != null) {
            Criteria filtered = filterVisitor.filter(filter);
            if(filtered == null)
                return null;
            else
                existing.add(filterVisitor.filter(filter));
        } else {
            String backendProperyName = propertyName.getBackendPropertyName();

	        // A property with neither a custom visitor nor a backend name cannot be queried, so
	        // the whole pass fails with IllegalArgumentException rather than dropping the filter.
	        if(backendProperyName == null) {
		        throw new IllegalArgumentException("Invalid Property [" + propertyName.getName() +"] - not supported by Entity Query ");
	        }

            // Only the field name changes; the operator and the value are copied from the incoming
            // filter.
            Filter<TypedValue> newFilter = TypedValueQuery.TypedValueBuilder.FilterOpLiteral.newFilter(backendProperyName, filter.getOperator(),
                    filter.getValue());
            existing.add(newFilter);
        }
        return existing;
    }

    @Override
    public Criteria filter(TypedValueFilter filter) {
        String filterField = ((TypedValueFilter)filter).getField();
        ObjectPropertyName propertyName = ObjectPropertyName.getPropertyNameByExpressionName(filterField);

        if (ObjectPropertyName.OBJECT_TYPE_FILTER == propertyName) {
            return TypedValueQuery.TypedValueBuilder.LogicalOp.and();
        }
        
        if (ObjectPropertyName.ID == propertyName) {
            Object filterValues = filter.getValue();
            // Values may arrive wrapped in several TypedValue layers. Unwrapping until no
            // TypedValue is left lets the checks below see a raw Long, Long[] or TypedValue[].
            while (filterValues instanceof TypedValue) {
                filterValues = ((TypedValue) filterValues).getValue();
            }
            TypedValue newTypedValue;
            if (filterValues instanceof Long[]) {
                newTypedValue = TypedValues.tvIntegers((Long[]) filterValues);
            } else if (filterValues instanceof Long) {
                newTypedValue = TypedValues.tvInteger((Long) filterValues);
            } else if (filterValues instanceof TypedValue[]) {
                // Each element is unwrapped by devariant and cast to Long, so an element that is
                // not a Long raises ClassCastException.
                final TypedValue[] tvArray = (TypedValue[]) filterValues;
                Long[] values = new Long[tvArray.length];
                for (int i = 0; i < tvArray.length; i++) {
                    values[i] = (Long) devariant(tvArray[i]).getValue();
                }
                newTypedValue = TypedValues.tvIntegers(values);
            } else {
                // Any other shape, including null, is rejected here.
                throw new IllegalArgumentException("Invalid object used for ID: " + filterValues);
            }
            // Keeps the original field name, unlike addFilterIfNotIgnored, which switches to the
            // backend name.
            return TypedValueQuery.TypedValueBuilder.FilterOpLiteral.newFilter(filterField, filter.getOperator(), newTypedValue);
        }

        return filter;
    }

    private TypedValue devariant(TypedValue tv) {
        //there is a chance we can get a typed value containing another typed value here:
        while (tv.getValue() instanceof TypedValue) {
            tv = (TypedValue) tv.getValue();
        }
        return tv;
    }
}
