package com.torneno.object;

import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.API;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.util.FeatureContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps only the filters that can match validTypeIds and records which type ids they hit. A null
 * return marks a filter that cannot match.
 */
public class TypeSpecificFilterVisitor implements FilterReducer<TypedValueFilter> {
    
    private static final Class LOG_CLASS = TypeSpecificFilterVisitor.class;

    private final Set<Long> validTypeIds;
    private final Set<String> validObjectTypeFilters;
    private Set<Long> visitedTypeIds;

    public TypeSpecificFilterVisitor(Set<Long> typeIds, Set<String> validObjectTypeFilters) {
	this.validTypeIds = typeIds;
	// visitedTypeIds accumulates across reduce calls, so use a fresh visitor for each criteria.
	// Once an id or type filter is reduced, validTypeIds must be non-null.
	this.visitedTypeIds = Sets.newHashSetWithExpectedSize(typeIds != null ? typeIds.size() : 0);
	// A null set is treated as empty, so every EQUALS or IN object-type filter then reduces to
	// null.
	this.validObjectTypeFilters = validObjectTypeFilters != null ? validObjectTypeFilters : new HashSet<String>();
    }

    public Set<Long> getVisitedTypeIds() {
	return visitedTypeIds;
    }

    @Override
    public TypedValueFilter reduce(TypedValueFilter filter) {
    FeatureContext.beginMethod(LOG_CLASS,"reduce");
	try {
	    TypedValue tv = filter.getValue();
	    ObjectPropertyName propertyName = ((ObjectPropertyName) ObjectPropertyName.getPropertyNameByExpressionName(filter.getField()));
	    // ID filters are judged by the type of the id value, not by the id itself.
	    if (propertyName == ObjectPropertyName.ID) {
	        Value idValue = API.typedValueToValue(tv);
	        // Nested Variants are unwrapped so that the type id read is that of the innermost
	        // value.
	        while (idValue.getValue() instanceof Variant) {
	            idValue = (Value) ((Variant) idValue.getValue());
	        }
		FilterOperator operator = filter.getOperator();
		if (FilterOperator.EQUALS == operator) {
		    Long type = idValue.getType().getTypeId();
		    if (validTypeIds.contains(type)) {
			visitedTypeIds.add(type);
			return filter; // return the filter, we handle
		    } else {
			return null; // don't return the filter
		    }
		} else if (FilterOperator.IN == operator) {
		    Set<Long> types = Sets.newHashSet();
		    // Only list values backed by Object[] are examined. Any other value leaves types
		    // empty, so the filter is dropped.
		    if(idValue.getType().isListType() && idValue.getValue() instanceof Object[]) {
		        Object[] objects = (Object[])idValue.getValue();
		        List<Variant> validIds = Lists.newArrayListWithCapacity(objects.length);
		        Type scalarType = idValue.getType().typeOf();
		        for(Object o : objects) {
		            Value v = scalarType.valueOf(o);
		            while (v.getValue() instanceof Variant) {
		                v = (Value) ((Variant) v.getValue());
		            }
		            Long type = v.getType().getTypeId();
		            types.add(type);
		            if(validTypeIds.contains(type)) {
		                // The rebuilt IN value keeps only the elements of valid types, each
		                // wrapped as a Variant. For example, three ids with one of a valid type
		                // become a one-element list.
		                validIds.add(new Variant(Type.VARIANT.valueOf(new Variant(v))));
		            }
		        }
		        Value<?> filterValue = Type.LIST_OF_VARIANT.valueOf(validIds.toArray(new Variant[validIds.size()]));
		        TypedValue filterTypedValue = API.valueToTypedValue(filterValue);
		        // Reassigning filter makes the narrowed filter the one returned below.
		        filter = (TypedValueFilter) TypedValueQuery.TypedValueBuilder.FilterOpLiteral.filter(filter.getField(), operator, filterTypedValue);
		    }
		    Set<Long> intersection = Sets.intersection(validTypeIds, types);
		    if (!intersection.isEmpty()) {
			visitedTypeIds.addAll(intersection);
			return filter; // return the filter, we handle
			// some subset
		    } else {
			return null; // don't return the filter
		    }
		}

		// Other operators pass through unchanged and record no type ids.
		return filter; // return the filter, we don't support any filter
		// operator but EQUALS or IN

	    } else if (propertyName == ObjectPropertyName.TYPE_ID) {
		return handleTypeId(filter);
	    } else if (propertyName == ObjectPropertyName.OBJECT_TYPE_FILTER) {
		FilterOperator operator = filter.getOperator();

		if (FilterOperator.EQUALS == operator) {
		    // An EQUALS value must be a String and an IN value a String[], or the casts throw
		    // ClassCastException.
		    String type = (String) tv.getValue();
		    if (validObjectTypeFilters.contains(type)) { // we filter by all the types in this query
			// An object-type match cannot single out ids, so every valid type id is marked as
			// visited.
			visitedTypeIds.addAll(validTypeIds);
			return filter; // return the filter, we handle
		    } else {
			return null; // don't return the filter since there are no types that can make this match
		    }
		} else if (FilterOperator.IN != operator) {
		    return filter; // not a handled case right now
		}

		Set<String> types = Sets.newHashSet((String[]) tv.getValue());

		Set<String> intersection = Sets.intersection(validObjectTypeFilters, types);
		if (intersection.isEmpty()) { // none of our types matched so don't return this filter
		    return null;
		} else { // add all this query's types, leave the filter because there were matches
		    visitedTypeIds.addAll(validTypeIds);
		    return filter;
		}
	    } else {
		// Filters on fields other than ID, TYPE_ID and OBJECT_TYPE_FILTER pass through unchanged.
		return filter; // we don't care about filters
		// that aren't for identification
	    }
	} finally {
		FeatureContext.endMethod();
	}
    }

    private TypedValueFilter handleTypeId(TypedValueFilter filter) {
	TypedValue tv = filter.getValue();
	FilterOperator operator = filter.getOperator();
	if (FilterOperator.EQUALS == operator) {
	    // A TYPE_ID value must be a Long for EQUALS and a Long[] for IN, or the casts throw
	    // ClassCastException.
	    Long type = (Long) tv.getValue();
	    if (validTypeIds.contains(type)) {
		visitedTypeIds.add(type);
		return filter; // return the filter, we handle
	    } else {
		return null; // don't return the filter
	    }
	} else if (FilterOperator.IN == operator) {
	    Set<Long> types = Sets.newHashSet((Long[]) tv.getValue());

	    Set<Long> intersection = Sets.intersection(validTypeIds, types);
	    if (!intersection.isEmpty()) {
		visitedTypeIds.addAll(intersection);
		return filter; // return the filter, we handle
		// some subset
	    } else {
		return null; // don't return the filter
	    }
	}

	return filter; // return the filter, we don't support any filter
	// operator but EQUALS or IN
    }

    @Override
    public String toString() {
        return "[TypeSpecificFilterVisitor: validTypeIds=" + validTypeIds + ", validObjectTypeFilters=" + validObjectTypeFilters + ", visitedTypeIds=" + visitedTypeIds
                + "]";
    }

}
