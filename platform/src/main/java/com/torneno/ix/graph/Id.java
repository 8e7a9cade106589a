/*
 * An object of the dependency graph, identified by its core type id and uuid. The local id travels
 * with it for display only.
 */
package com.torneno.ix.graph;

import java.util.Objects;

/**
 * An object of a dependency graph: its core type id, uuid and local id.
 */
public final class Id {
  private final Long typeId;
  private final Object uuid;
  private final Object id;

  public Id(Long typeId, Object uuid, Object id) {
    this.typeId = typeId;
    this.uuid = uuid;
    this.id = id;
  }

  public Long getTypeId() {
    return typeId;
  }

  public Object getUuid() {
    return uuid;
  }

  public Object getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    // The local id is left out of equality and of hashCode, so 5:abc(12) equals 5:abc(null). A
    // vertex is therefore found by type and uuid whether or not it is bound.
    return o instanceof Id && typeId.equals(((Id) o).typeId) && uuid.equals(((Id) o).uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(typeId, uuid);
  }

  @Override
  public String toString() {
    return typeId + ":" + uuid + "(" + id + ")";
  }
}
