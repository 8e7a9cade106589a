package com.torneno.type.model;

import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.util.DatatypeUtils;

/**
 * The models of the data types that data store entities map to tables: each type's fields.
 */
public class DatatypeModelRepository {
  private final TypeService typeService;

  public DatatypeModelRepository(TypeService typeService) {
    this.typeService = typeService;
  }

  public NamedTypedValue[] getFields(Long typeId) {
    return DatatypeUtils.getFields(typeId, typeService);
  }
}
