package com.torneno.common;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.refs.DataStoreEntityRef;

import java.util.List;

/**
 * Rows to write to one data store entity: the entity and one value of its type per row.
 */
public class EntityData {
  private final DataStoreEntityRef entity;
  private final List<TypedValue> data;

  public EntityData(DataStoreEntityRef entity, List<TypedValue> data) {
    this.entity = entity;
    this.data = data;
  }

  public DataStoreEntityRef getEntity() {
    return entity;
  }

  public List<TypedValue> getData() {
    return data;
  }
}
