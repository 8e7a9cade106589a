package com.torneno.ix;

import com.torneno.ix.binding.LocalBindingMap;
import com.torneno.ix.graph.Edge;
import com.torneno.ix.graph.Graph;
import com.torneno.services.ServiceContext;

import java.util.LinkedHashSet;
import java.util.Set;

import com.google.common.collect.ImmutableSet;

/**
 * An export run that only finds what a package would hold: the objects in it (transported),
 * every object they reach, and who depends on whom.
 */
public abstract class ExportAnalysisDriver extends ExportDriver {
  private static final Set<Type<?, ?>> SETTINGS = ImmutableSet.of(Type.DATA_SOURCE, Type.ADMINISTERED_PROPERTY,
    Type.THIRD_PARTY_CREDENTIALS);

  protected final LocalBindingMap fullLocalBindingMap = new LocalBindingMap();
  protected final Set<Edge> edges = new LinkedHashSet<>();

  protected ExportAnalysisDriver(ServiceContext serviceContext) {
    super(serviceContext);
  }

  public abstract void runTransport() throws Exception;

  /** Every object the package holds or reaches. */
  public LocalBindingMap getFullLocalBindingMap() {
    return fullLocalBindingMap;
  }

  /** The objects reached but not in the package; settings only if asked for. */
  public LocalBindingMap getOmitted(boolean includeSettings) {
    LocalBindingMap omitted = new LocalBindingMap();
    for (Type<?, ?> type : Type.ALL_TYPES) {
      if (includeSettings || !SETTINGS.contains(type)) {
        fullLocalBindingMap.get(type).forEach((uuid, typeId) -> {
          if (!getTransported().get(type).containsKey(uuid)) {
            omitted.put(type, uuid, fullLocalBindingMap.getLocalIds(type).get(uuid), typeId);
          }
        });
      }
    }
    return omitted;
  }

  /** The graph of the dependencies of the package's objects. */
  public Graph buildGraph() {
    Graph graph = new Graph();
    edges.forEach(graph::addEdge);
    return graph;
  }
}
