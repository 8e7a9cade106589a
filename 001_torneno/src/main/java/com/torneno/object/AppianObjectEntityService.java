/*
 * Read contract for design-object services: fetch chosen columns by uuid or by id with paging, run
 * queries over current objects or their versions, read version histories and map uuids to ids.
 */
package com.torneno.object;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Query;
import com.torneno.security.acl.HasRoleMap;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AppianObjectEntityService{
  PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> columns);
  PropertiesSubset getColumnsById(Set<Long> ids, PagingInfo pagingInfo, List<String> columns);
  PropertiesSubset query(Query qr);
  PropertiesSubset queryVersions(Query qr);
  Map<String, List<String>> getVersionHistoryByUuids(Set<String> uuids);

  /**
   * Both role-name defaults report nothing, returning null and an empty map respectively, until an
   * implementer overrides them.
   */
  default String getUserRoleName(HasRoleMap item) {
    return null;
  };

  default Map<Long, String> getUserRoleNames(Set<Long> ids) {
    return Collections.emptyMap();
  };

  Map<String, Long> getIdsFromUuids(String... uuids);
}
