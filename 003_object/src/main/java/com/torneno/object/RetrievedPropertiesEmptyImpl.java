/*
 * Singleton RetrievedProperties for a result with no rows: it references no users and yields an
 * empty dictionary subset with a total count of zero.
 */
package com.torneno.object;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.core.expr.portable.Value;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

class RetrievedPropertiesEmptyImpl implements RetrievedProperties {


    private RetrievedPropertiesEmptyImpl() {
    }

    private static final RetrievedPropertiesEmptyImpl instance = new RetrievedPropertiesEmptyImpl();

    public static RetrievedPropertiesEmptyImpl getInstance() {
	return instance;
    }

    @Override
    public Set<Long> getReferencedUserIds() {
	return ImmutableSet.of();
    }

    @Override
    public DictionarySubset getDictionarySubset(Map<Long, String> idToUsernameMap) {
	DictionarySubset dictionarySubset = new DictionarySubset();
	dictionarySubset.setTotalCount(0);
	dictionarySubset.setValue(new Value[0]);
	return dictionarySubset;
    }

    @Override
    public String toString() {
	return "RetrievedPropertiesEmptyImpl []";
    }

}
