package com.torneno.type.external.config;

import com.torneno.type.TypeRef;

/**
 * An entity of a data store; the repository gives it an id and a uuid when it publishes the store.
 */
public class PersistedEntityImpl implements PersistedEntity {
  private Long id;
  private String uuid;
  private final String name;
  private final TypeRef typeRef;

  public PersistedEntityImpl(String name, Long typeId) {
    this.name = name;
    this.typeRef = new TypeRef(typeId);
  }

  PersistedEntityImpl(PersistedEntity entity, Long id, String uuid) {
    this(entity.getName(), entity.getTypeRef().getId());
    this.id = id;
    this.uuid = uuid;
  }

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public TypeRef getTypeRef() {
    return typeRef;
  }
}
