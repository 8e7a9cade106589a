/*
 * Fetches one page of the requested entity properties.
 */
package com.torneno.object;

import com.torneno.suiteapi.common.paging.PagingInfo;

public interface EntityPropertyRetriever {
  RetrievedProperties retrieveProperties(PagingInfo pagingInfo, EntityProperties entityProperties);
}
