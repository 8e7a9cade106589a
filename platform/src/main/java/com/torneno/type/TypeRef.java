/*
 * Wraps a possibly null datatype id as a value object.
 */
package com.torneno.type;

import java.util.Objects;

/**
 * A reference to a datatype by its id.
 */
public final class TypeRef {
  private final Long id;

  public TypeRef(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    // Two refs with null ids are equal.
    return o instanceof TypeRef && Objects.equals(id, ((TypeRef) o).id);
  }

  @Override
  public int hashCode() {
    // A null id hashes to 0, which matches equals.
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return "TypeRef[" + id + "]";
  }
}
