/*
 * For each selected object, returns a dictionary that lists the objects it depends on (its
 * precedents). Each precedent is marked with how many dependencies it has in turn, its
 * relationship breadcrumbs, and whether it belongs to an optional application.
 * ImpactAnalysisFacade turns the selection and helper parameters into typed UUIDs, type filters,
 * an id map, a batch size and an application. The relationships service then fetches dependencies,
 * and the graph calculator turns them into edges whose target vertices are the precedents.
 * Dependency counts and application membership are each fetched with a single call covering every
 * resolved precedent. getPrecedentsList then assembles the children of each parent from those
 * shared maps.
 */
package com.torneno.object.action;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectActionName;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectDependencies;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.analysis.index.Relationship;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.graph.Edge;
import com.torneno.ix.graph.GraphCalculator;
import com.torneno.ix.graph.Vertex;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.selector.SelectContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PrecedentsActionHandler implements ActionHandlerWithName {

  private final ObjectRelationshipsService ors;
  private final GraphCalculator graphCalculator;
  
  public PrecedentsActionHandler(ObjectRelationshipsService ors, GraphCalculator graphCalculator) {
    this.ors = ors;
    this.graphCalculator = graphCalculator;
  }
  
  @Override
  public ObjectActionName getActionName() {
    return ObjectActionName.PRECEDENTS;
  }

  @Override
  public Value<?> handle(AppianObjectSelection selection, ActionHelper helper, SelectContext selectContext) {
    // Only ID, UUID and TYPE are requested. An empty selection returns an empty list before any
    // service is called.
    Object[] selectionDictionaries = selection.getDictionaries(null, ObjectPropertyName.ID, ObjectPropertyName.UUID, ObjectPropertyName.TYPE).getResults();
    if (selectionDictionaries.length == 0) {
      return Type.LIST_OF_DICTIONARY.valueOf(new Dictionary[0]);
    }
    ImpactAnalysisFacade iaFacade = ImpactAnalysisFacade.builder().build(selectionDictionaries, helper);

    Map<TypedUuid, ObjectDependencies> dependencies = getFilteredDependencies(iaFacade.getObjectTus(), iaFacade.getIaTypeFilters());
    // Only the target vertex of each edge is used below, so these edges are what turn dependencies
    // into resolved precedents.
    Set<Edge> dependenciesEdges = graphCalculator.getDependenciesEdges(dependencies);

    Map<TypedUuid, Value> dependenciesUuidToId = getDependenciesUuidToIdMapping(dependenciesEdges);
    // If no precedent resolved to an id, the relationships service is not queried, and each parent
    // still gets an entry with no precedents.
    Map<TypedUuid, Long> precedentDependenciesCount = dependenciesUuidToId.isEmpty()
        ? Maps.<TypedUuid, Long>newHashMap()
        : ors.getCountOfDependencies(dependenciesUuidToId.keySet());
    TypedUuid applicationTu = iaFacade.getApplicationTu();
    // Stays null when no application was given or no precedent resolved to an id.
    // getPrecedentsList then marks every child as not in the application.
    Map<TypedUuid, Boolean> inAppMapping = null;
    if (applicationTu != null && !dependenciesUuidToId.isEmpty()) {
      inAppMapping = ors.existsDependency(applicationTu, dependenciesUuidToId.keySet());
    }
    Locale locale = selectContext.getServiceContext().getLocale();

    Map<TypedUuid, Value> objectTusToIds = iaFacade.getObjectTusToIds();

    // One parent dictionary is built per key of the dependencies map returned by the service.
    List<Dictionary> parentsList = Lists.newArrayListWithExpectedSize(dependencies.size());
    for (Map.Entry<TypedUuid, ObjectDependencies> dependenciesEntry : dependencies.entrySet()) {
      ObjectDependencies od = dependenciesEntry.getValue();
      List<Dictionary> precedentsList = getPrecedentsList(locale, od, dependenciesUuidToId, precedentDependenciesCount, iaFacade.getBatchSize(), inAppMapping);
      int numChildren = precedentsList.size();
      // A parent counts as having precedents only if at least one child survived both the batch
      // limit and the id lookup.
      boolean parentHasPrecedents = numChildren > 0;

      Dictionary parent = ImpactAnalysisFacade.buildParentDictionary(objectTusToIds.get(dependenciesEntry.getKey()), od.getUuid(), parentHasPrecedents, numChildren, precedentsList
          .toArray(new Dictionary[precedentsList.size()]));
      parentsList.add(parent);
    }

    return Type.LIST_OF_DICTIONARY.valueOf(parentsList.toArray(new Dictionary[parentsList.size()]));
  }

  /**
   * Collects the target vertex of each edge through the facade, keyed by typed UUID. Source
   * vertices are not added.
   */
  private static Map<TypedUuid, Value> getDependenciesUuidToIdMapping(Set<Edge> dependencies) {
    Map<TypedUuid, Value> dependenciesUuidToId = Maps.newHashMap();
    for (Edge dependencyEdge : dependencies) {
      Vertex dependencyVertex = dependencyEdge.getTo();
      ImpactAnalysisFacade.addObjectToMap(dependenciesUuidToId, dependencyVertex);
    }
    return dependenciesUuidToId;
  }

  /**
   * With no type filters, every dependency is requested. Otherwise only dependencies of the
   * filtered types are requested.
   */
  private Map<TypedUuid, ObjectDependencies> getFilteredDependencies(Set<TypedUuid> objectTus, Set<IaType> typeFilters) {
    if (typeFilters.isEmpty()) {
      return ors.getDependencies(objectTus);
    }
    return ors.getDependenciesFiltered(objectTus, typeFilters);
  }

  /**
   * Walks the parent's dependency UUIDs in the order od returns them and stops once batchSize
   * UUIDs have been examined. UUIDs skipped for lacking an id still use up the batch. For example,
   * with batchSize 2 and three UUIDs where the first has no id: the first raises objectCount to 2
   * and is skipped, the second raises it to 3 and is added, and the third breaks because 3 > 2.
   */
  private List<Dictionary> getPrecedentsList(Locale locale, ObjectDependencies od, Map<TypedUuid, Value> dependenciesUuidToId, Map<TypedUuid, Long> precedentDependenciesCount,
      Integer batchSize, Map<TypedUuid, Boolean> inAppMapping) {
    List<Dictionary> precedentsList = Lists.newArrayList();
    int objectCount = 1;
    for (TypedUuid dependencyUuid : od.getAllTypedUuids()) {
      // a batch size of -1 means no limit
      if (objectCount > batchSize && batchSize != -1) {
        break;
      }
      objectCount++;
      Value dependencyId = dependenciesUuidToId.get(dependencyUuid);
      if (dependencyId == null) {
        continue;
      }
      // This lookup is reached only when the id map is non-empty, so the empty map from the
      // short-circuit in handle is never read here.
      int numDependencyChildren = precedentDependenciesCount.get(dependencyUuid).intValue();
      boolean hasDependents = numDependencyChildren > 0;
      Set<Relationship> relationships = od.getRelationshipsForTypedUuid(dependencyUuid);
      // The TreeSet sorts the localized breadcrumb texts and drops duplicates, so two
      // relationships with the same text appear once.
      Set<String> breadcrumbs = Sets.newTreeSet();
      for (Relationship relationship : relationships) {
        breadcrumbs.add(relationship.getBreadcrumbs().getText(locale));
      }
      // Without an application mapping, every child is reported as not in the application.
      boolean inApp = inAppMapping != null ? inAppMapping.get(dependencyUuid) : false;
      Dictionary dependencyDic = ImpactAnalysisFacade.buildChildDictionary(dependenciesUuidToId.get(dependencyUuid), dependencyUuid.getUuid(), hasDependents, numDependencyChildren,
          breadcrumbs, inApp);
      precedentsList.add(dependencyDic);
    }
    
    return precedentsList;
  }
}
