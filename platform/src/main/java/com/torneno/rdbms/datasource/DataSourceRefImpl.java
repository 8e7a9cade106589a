package com.torneno.rdbms.datasource;

import com.torneno.type.refs.Ref;
import com.torneno.type.refs.RefImpl;

/**
 * A reference to a data source by id or uuid.
 */
public class DataSourceRefImpl extends RefImpl<Long, String> {

  public DataSourceRefImpl(String uuid) {
    this(null, uuid);
  }

  public DataSourceRefImpl(Long id, String uuid) {
    super(id, uuid);
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new DataSourceRefImpl(id, uuid);
  }
}
