package com.torneno.object.service;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.core.expr.portable.Value;
import com.torneno.kougar.mapper.parameters.UuidParameterConverter;
import com.torneno.kougar.mapper.parameters.annotations.ConvertWith;
import com.torneno.object.selector.Transform;
import com.torneno.suiteapi.common.paging.PagingInfo;

/**
 * Service for support endpoints.
 */
public interface AppianObjectServiceSupport {

  /**
   * The get objects API endpoint, that builds the additional data required for the specified transforms, optionally paged. It can
   * be filtered by type ids, uuids or version ids, and/or object ids.
   *
   * Note the {@code uuids} param is converted with {@link UuidParameterConverter}.
   *
   * @param typeIds the typeIds
   * @param uuids the uuids
   * @param versionIds the versionIds
   * @param objectIds the objectIds
   * @param transforms the transforms
   * @param pagingInfo the pagingInfo
   * @param value the value
   * @param criteria the criteria
   * @param properties the properties
   * @return the DictionarySubset
   */
  DictionarySubset getAppianObjects(
          Long[] typeIds,
          @ConvertWith(UuidParameterConverter[].class) String[] uuids,
          Long[] versionIds,
          Long[] objectIds,
          Transform[] transforms,
          PagingInfo pagingInfo,
          Value value,
          Criteria criteria,
          String... properties);
}
