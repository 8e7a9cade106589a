package com.torneno.object;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Query;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fetches entity data by UUID or ID, returning only the requested properties and honouring the
 * paging info.
 */
public interface AppianObjectEntityService {

  /**
   * Fetches data for multiple entities identified by UUID.
   * 
   * @param uuids UUIDs of the entities
   * @param properties Properties to fetch for entities.
   * @return The requested properties for the entities.
   */
  PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> properties);
  
  /**
   * Fetches data for multiple entities identified by ID.
   * 
   * @param ids IDs of the entities
   * @param columns Properties to fetch for entities.
   * @return The requested properties for the entities.
   */
  PropertiesSubset getColumnsById(Set<Long> ids, PagingInfo pagingInfo, List<String> columns);
  
  /**
   * Query entities.
   */
  PropertiesSubset query(Query query);

  /**
   * The set holds Long values despite its parameter name.
   */
  Map<Long, String> getUserRoleNames(Set<Long> uuids);
  
  /**
   * Keys are the given UUID strings and values are the matching ids.
   */
  Map<String, Long> getIdsFromUuids(String...uuids);
}
