/*
 * Fills the inherited binding map and edges for an export analysis of the remaining objects.
 * Applications among them add their associated objects, and all of these are bound and marked
 * transported. Dependencies are then followed pass by pass through the object-relationship index,
 * each pass binding the newly reached objects, until a pass reaches nothing new. Edges come last,
 * drawn from every dependency list gathered.
 */
package com.torneno.ix;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectDependencies;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.binding.LocalBindingMap;
import com.torneno.ix.graph.Edge;
import com.torneno.ix.graph.Id;
import com.torneno.ix.graph.Vertex;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.applications.ApplicationService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Analyses the export of the remaining objects: an application brings its objects into the
 * package, and the object-relationship index gives what the package's objects depend on, and what
 * those depend on in turn.
 */
public class BulkExportAnalysisDriver extends ExportAnalysisDriver {
  public BulkExportAnalysisDriver(ServiceContext serviceContext) {
    super(serviceContext);
  }

  @Override
  public void runTransport() throws Exception {
    BinderFacade binder = ApplicationContextHolder.getBean(BinderFacade.class);
    ApplicationService applicationService = ApplicationContextHolder.getBean(LegacyServiceProvider.class)
      .getApplicationService();
    GlobalIdMap contents = new GlobalIdMap();
    for (Long appId : getRemaining().get(Type.APPLICATION)) {
      contents.addAll(applicationService.getApplication(appId).getAssociatedObjects().getGlobalIdMap());
    }
    LocalBindingMap inPackage = binder.bind(getRemaining());
    add(binder.bind(contents), inPackage);
    add(inPackage, fullLocalBindingMap);
    for (Type<?, ?> type : Type.ALL_TYPES) {
      // Each bound package object is recorded as transported with its local id in both places,
      // which is how getOmitted tells package objects from objects that are only reached.
      inPackage.getLocalIds(type).forEach((uuid, id) -> getTransported().put(type, uuid, id, id));
    }

    Map<TypedUuid, Vertex> vertices = new HashMap<>();
    Map<TypedUuid, ObjectDependencies> dependencies = new HashMap<>();
    Set<TypedUuid> next = addVertices(inPackage, vertices).keySet();
    while (!next.isEmpty()) {
      Map<TypedUuid, ObjectDependencies> found = ApplicationContextHolder.getBean(ObjectRelationshipsService.class)
        .getDependencies(next);
      dependencies.putAll(found);
      GlobalIdMap reached = new GlobalIdMap();
      // Only dependencies without a vertex are bound; a type id with no ix type is dropped, so
      // that object gets no vertex, is never queried and never gets an edge.
      found.values().forEach(d -> d.getAllTypedUuids().stream().filter(tu -> !vertices.containsKey(tu)).forEach(tu -> {
        Type<Object, Object> type = TypeIxTypeResolver.getIxType(tu.getIaType().getTypeId());
        if (type != null) {
          reached.get(type).add(tu.getUuid());
        }
      }));
      LocalBindingMap reachedBindings = binder.bind(reached);
      add(reachedBindings, fullLocalBindingMap);
      next = addVertices(reachedBindings, vertices).keySet();
      // The removal keeps an object already queried from being asked for again, so the loop ends
      // once a pass adds no unqueried vertex.
      next.removeAll(dependencies.keySet());
    }
    // An edge runs from each queried object to each of its dependencies that has a vertex; a
    // dependency that was never bound produces no edge.
    dependencies.forEach((tu, d) -> d.getAllTypedUuids().stream().filter(vertices::containsKey)
      .forEach(to -> edges.add(new Edge(vertices.get(tu), vertices.get(to)))));
  }

  private static void add(LocalBindingMap from, LocalBindingMap to) {
    for (Type<?, ?> type : Type.ALL_TYPES) {
      // Copies every binding of from into to, type by type, carrying the local id with it.
      from.get(type).forEach((uuid, typeId) -> to.put(type, uuid, from.getLocalIds(type).get(uuid), typeId));
    }
  }

  /** Adds a vertex for each bound object and gives the added ones by typed uuid. */
  private static Map<TypedUuid, Vertex> addVertices(LocalBindingMap bindings, Map<TypedUuid, Vertex> vertices) {
    Map<TypedUuid, Vertex> added = new HashMap<>();
    for (Type<?, ?> type : Type.ALL_TYPES) {
      bindings.get(type).forEach((uuid, typeId) -> added.put(new TypedUuid(new IaType(typeId), uuid.toString()),
        new Vertex(new Id(typeId, uuid, bindings.getLocalIds(type).get(uuid)))));
    }
    vertices.putAll(added);
    return added;
  }
}
