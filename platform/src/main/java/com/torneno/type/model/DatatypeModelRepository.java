package com.torneno.type.model;

import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.util.DatatypeUtils;

import java.util.Map;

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

  /**
   * The JPA annotations, as text, of the type (under "") and of its fields (under their names).
   */
  public Map<String, String> getJpaAnnotations(Long typeId) {
    return typeService.getType(typeId).getJpaAnnotations();
  }
}
