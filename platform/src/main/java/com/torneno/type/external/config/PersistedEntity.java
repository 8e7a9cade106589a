package com.torneno.type.external.config;

import com.torneno.type.TypeRef;

/**
 * An entity of a data store: a named table holding values of one data type.
 */
public interface PersistedEntity {
  Long getId();

  String getUuid();

  String getName();

  TypeRef getTypeRef();
}
