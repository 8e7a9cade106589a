/*
 * Filter reducer that records which object ids and uuids a criteria tree names, while returning
 * every filter it accepts unchanged. reduce checks the operator first and then the field, adding
 * EQUALS values singly and IN arrays whole into two accumulating sets, which are read afterwards
 * through the getters. TYPE_ID filters pass without being recorded; any other field or operator
 * throws IllegalArgumentException, so only trees built from these fields can be walked.
 */
package com.torneno.object;

import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.util.FeatureContext;
import com.google.common.collect.Sets;

import java.util.Set;

public class UuidIdVisitor implements FilterReducer<TypedValueFilter> {
    
    private static final Class LOG_CLASS = UuidIdVisitor.class;

    static final String NAME_ERROR_MESSAGE = "Invalid ObjectPropertyName for Entity filter. Only ID, UUID, and TYPE_ID supported. Please Implement Entity filtering";
    static final String OPERATOR_ERROR_MESSAGE = "Invalid FilterOperator  for Entity filter. Only EQUALS and IN supported. Please implement Entity filtering";

    /**
     * Both sets grow across every reduce call on this instance and the getters return them live,
     * so using one visitor per criteria keeps results from mixing.
     */
    private Set<String> visitedUuids = Sets.newHashSet();
    private Set<Long> visitedIds = Sets.newHashSet();

    public Set<String> getVisitedUuids() {
	return visitedUuids;
    }

    public Set<Long> getVisitedIds() {
	return visitedIds;
    }

    @Override
    public TypedValueFilter reduce(TypedValueFilter filter) {
    FeatureContext.beginMethod(LOG_CLASS,"reduce");
    try {
	FilterOperator operator = filter.getOperator();	
	// The operator is checked before the field, so a TYPE_ID filter with any other operator still
	// throws.
	if (FilterOperator.EQUALS != operator && FilterOperator.IN != operator) {
	    throw new IllegalArgumentException(OPERATOR_ERROR_MESSAGE);
	}
	TypedValue tv = filter.getValue();
	ObjectPropertyName propertyName = ((ObjectPropertyName) ObjectPropertyName.getPropertyNameByExpressionName(filter.getField()));
	if (propertyName == ObjectPropertyName.ID) {
	    if (FilterOperator.EQUALS == operator) {
		Long id = (Long) tv.getValue();
		visitedIds.add(id);
	    } else if (FilterOperator.IN == operator) {
		// IN values are read as an array, and duplicates collapse, so {5, 5, 7} adds two ids.
		Set<Long> ids = Sets.newHashSet((Long[]) tv.getValue());
		visitedIds.addAll(ids);
	    }
	} else if (propertyName == ObjectPropertyName.UUID) {
	    if (FilterOperator.EQUALS == operator) {
		String id = (String) tv.getValue();
		visitedUuids.add(id);

	    } else if (FilterOperator.IN == operator) {
		Set<String> ids = Sets.newHashSet((String[]) tv.getValue());
		visitedUuids.addAll(ids);
	    }
	} else if (propertyName == ObjectPropertyName.TYPE_ID) {
	} else {
	    throw new IllegalArgumentException(NAME_ERROR_MESSAGE);
	}
	return filter;
    } finally {
    	FeatureContext.endMethod();
        }
    }

    @Override
    public String toString() {
        return "[UuidIdVisitor: visitedUuids=" + visitedUuids + ", visitedIds=" + visitedIds + "]";
    }

}
