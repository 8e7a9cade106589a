package com.torneno.common.service;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Query;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;
import java.util.Set;

/**
 * The reading half of an entity service: entities by id, and columns by uuid or by query.
 */
public interface EntityReadService<T, ID> {
  T get(ID id) throws InsufficientPrivilegesException, ObjectNotFoundException;

  List<T> get(Set<ID> ids);

  PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> columns);

  PropertiesSubset query(Query query);
}
