package com.torneno.ix.graph;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A dependency graph of objects.
 */
public class Graph {
  private final Set<Edge> edges = new LinkedHashSet<>();

  public void addEdge(Edge edge) {
    edges.add(edge);
  }

  /** The objects that depend directly on the object with this uuid. */
  public Set<Vertex> getImpacts(String uuid) {
    return edges.stream()
      .filter(e -> uuid.equals(String.valueOf(e.getTo().getId().getUuid())))
      .map(Edge::getFrom)
      .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  public String toStringMultiline() {
    return edges.stream().map(Edge::toString).collect(Collectors.joining("\n"));
  }
}
