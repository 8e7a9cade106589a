/*
 * A directed pair of vertices in which from depends on to. Equality and hashing use both ends, so
 * a Set of edges holds each dependency once.
 */
package com.torneno.ix.graph;

import java.util.Objects;

/**
 * An edge of a dependency graph: {@code from} depends on {@code to}.
 */
public final class Edge {
  private final Vertex from;
  private final Vertex to;

  public Edge(Vertex from, Vertex to) {
    this.from = from;
    this.to = to;
  }

  public Vertex getFrom() {
    return from;
  }

  public Vertex getTo() {
    return to;
  }

  @Override
  public boolean equals(Object o) {
    // Direction counts: a -> b and b -> a are different edges.
    return o instanceof Edge && from.equals(((Edge) o).from) && to.equals(((Edge) o).to);
  }

  @Override
  public int hashCode() {
    return Objects.hash(from, to);
  }

  @Override
  public String toString() {
    return from + " -> " + to;
  }
}
