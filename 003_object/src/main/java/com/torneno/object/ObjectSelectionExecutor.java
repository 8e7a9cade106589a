package com.torneno.object;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;

/**
 * Given a list of EntityPropertyRetrievers, the paging info, the paging limit
 * and the properties to request, this class returns a list of DictionarySubset
 * values whose subsets have had the page info and windowing applied.  
 * 
 * There should be a one-to-one relationship between the properties of all the
 * EntityPropertyRetrievers and their respective DictionarySubset
 *  
 *  The goal is to provide a generalized mechanism for choosing which subset of
 *  an entity object to use, extract the properties and put the properties in a
 *  dictionary.   See {@see EntitySelectionExecutor}
 * 
 * 
 */
public interface ObjectSelectionExecutor {
	
	/**
	 * Callers pair results with retrievers by position, so implementations return one subset per
	 * retriever in retriever order.
	 */
	List<DictionarySubset> getDictionaries(List<EntityPropertyRetriever> retrievers, PagingInfo pagingInfo, Value<?> pagingLimit,
			List<ObjectPropertyName> properties);

}
