package com.torneno.ix.graph;

import com.torneno.ix.analysis.index.ObjectRelationships;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.binding.BinderFacade;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Turns relationships of the object-relationship index into graph edges between objects of this
 * system; related objects that are not on the system get no edge.
 */
public class GraphCalculator {
  private final BinderFacade binderFacade;

  public GraphCalculator(BinderFacade binderFacade) {
    this.binderFacade = binderFacade;
  }

  /** Edges from each dependent object to the object it depends on. */
  public Set<Edge> getImpactEdges(Map<TypedUuid, ? extends ObjectRelationships> impacts) {
    return getEdges(impacts, true);
  }

  /** Edges from each object to each object it depends on. */
  public Set<Edge> getDependenciesEdges(Map<TypedUuid, ? extends ObjectRelationships> dependencies) {
    return getEdges(dependencies, false);
  }

  private Set<Edge> getEdges(Map<TypedUuid, ? extends ObjectRelationships> relationships, boolean relatedIsFrom) {
    Set<TypedUuid> all = new LinkedHashSet<>(relationships.keySet());
    relationships.values().forEach(r -> all.addAll(r.getAllTypedUuids()));
    Map<TypedUuid, Object> ids = binderFacade.bindTypedUuids(all);
    Set<Edge> edges = new LinkedHashSet<>();
    relationships.forEach((object, related) -> {
      for (TypedUuid relatedTu : related.getAllTypedUuids()) {
        if (ids.containsKey(object) && ids.containsKey(relatedTu)) {
          Vertex vertex = vertex(object, ids);
          Vertex relatedVertex = vertex(relatedTu, ids);
          edges.add(relatedIsFrom ? new Edge(relatedVertex, vertex) : new Edge(vertex, relatedVertex));
        }
      }
    });
    return edges;
  }

  private static Vertex vertex(TypedUuid tu, Map<TypedUuid, Object> ids) {
    return new Vertex(new Id(tu.getIaType().getTypeId(), tu.getUuid(), ids.get(tu)));
  }
}
