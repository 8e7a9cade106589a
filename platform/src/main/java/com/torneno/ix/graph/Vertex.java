/*
 * Wraps one Id as a graph vertex, so vertices are equal exactly when their ids are equal by type
 * id and uuid.
 */
package com.torneno.ix.graph;

/**
 * A vertex of a dependency graph: one object.
 */
public final class Vertex {
  private final Id id;

  public Vertex(Id id) {
    this.id = id;
  }

  public Id getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    // Delegates to Id.equals, so the local id plays no part.
    return o instanceof Vertex && id.equals(((Vertex) o).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id.toString();
  }
}
