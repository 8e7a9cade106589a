/*
 * Reference to content by id and uuid, with an optional type id. The two-argument constructor
 * leaves the type id null.
 */
package com.torneno.object.ref;

import com.torneno.type.refs.Ref;

/**
 * Helper class that represents a typed reference to content
 */
public class ContentRef implements Ref<Long, String> {
  private final Long id;
  private final String uuid;
  private final Long typeId;

  public ContentRef(Long typeId, Long id, String uuid) {
    this.typeId = typeId;
    this.id = id;
    this.uuid = uuid;
  }

  public ContentRef(Long id, String uuid) {
    this(null, id, uuid);
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public Long getId() {
    return id;
  }

  public Long getTypeId() {
    return typeId;
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    // Rebuilding with a new id and uuid keeps this ref's type id.
    return new ContentRef(typeId, id, uuid);
  }
}
