/*
 * Declares one operation that runs filter criteria over an array of entity identifiers, under the
 * given paging and select context, and returns dictionary subsets.
 */
package com.torneno.object;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;

/**
 * @param <T> the datatype of the entityIdentifier param 
 * 
 */
public interface FilterExecutor<T> {

	public List<DictionarySubset> execute(Criteria criteria, PagingInfo pagingInfo, T[] entityIdentifier, SelectContext selectContext);

}
