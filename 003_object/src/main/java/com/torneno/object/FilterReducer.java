package com.torneno.object;

import com.torneno.common.query.Filter;

/**
 * @param <T> the type of Filter to reduce
 * 
 */
public interface FilterReducer<T extends Filter> {

	/**
	 * Returns a filter of the same type derived from criteria.
	 */
	public T reduce(T criteria);
}
