package com.torneno.type.refs;

/**
 * A reference to a data store entity.
 */
public class DataStoreEntityRefImpl extends RefImpl<Long, String> implements DataStoreEntityRef {
  public DataStoreEntityRefImpl(Long id, String uuid) {
    super(id, uuid);
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new DataStoreEntityRefImpl(id, uuid);
  }
}
