/*
 * Holds parallel lists of object ids and their types, plus parallel lists of failed ids and their
 * codes. It can convert the id and type pairs into TypedValues. The constructor stores the given
 * list references as they are.
 */
package com.torneno.object.action;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.collect.Lists;

import java.util.List;

public final class IdsWithTypes {
	private final List<Long> ids;
	private final List<Type> types;
    private final List<Long> failedIds;
    private final List<Integer> codesForFailedIds;
	
	public IdsWithTypes(List<Long> ids, List<Type> types, List<Long> failedIds, List<Integer> codesForFailedIds) {
		this.ids = ids;
		this.types = types;
        this.failedIds = failedIds;
        this.codesForFailedIds = codesForFailedIds;
	}

    public List<Long> getIds() {
        return ids;
    }

    public List<Type> getTypes() {
        return types;
    }

    public List<Long> getFailedIds() {
        return failedIds;
    }

    public List<Integer> getCodesForFailedIds() {
        return codesForFailedIds;
    }

    /**
     * The failed lists are ignored here, so an instance holding only failures still counts as
     * empty.
     */
    public boolean isEmpty() {
        return ids.isEmpty() && types.isEmpty();
    }
    
    /**
     * Pairs ids with types by index, so types must have at least as many entries as ids. Each pair
     * becomes a TypedValue built from the type's id and the object id.
     */
    public List<TypedValue> toTypedValues() {
        int numIds = ids.size();
        List<TypedValue> tvs = Lists.newArrayListWithCapacity(numIds);
        for(int i = 0; i < numIds; i++) {
            Type type = types.get(i);
            Long id = ids.get(i);
            TypedValue tv = new TypedValue(type.getTypeId(), id);
            tvs.add(tv);
        }
        return tvs;
    }
}
