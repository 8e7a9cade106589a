/*
 * Turns object query selections into a deferred call on a ReducedExecutor over a fixed set of type
 * ids. getObjectQueryCallable keeps only the transforms addressed to this executor's query key,
 * splits every selected ref into parallel id and uuid lists with a type id per entry, and returns
 * a Callable that hands them, with criteria, paging and property names, to the executor. Nothing
 * reaches the executor until that Callable is called. The static get factories build the
 * ReducedExecutor from a service name, filter strings and type ids, and take the ref classes from
 * the mapping's keys.
 */
package com.torneno.object.query;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.object.ObjectQueryResults;
import com.torneno.object.ReducedExecutor;
import com.torneno.object.ref.ContentRef;
import com.torneno.object.selector.Transform;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.type.refs.Ref;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Executes object queries through a ReducedExecutor.
 */
public final class EngineBackedQueryExecutor implements ObjectQuerySupport {

  /**
   * The type ids this executor answers for: the mapping's values or an explicit set, depending on
   * the factory used.
   */
  private final Collection<Long> typeIds;

  private final Collection<Class<? extends Ref<?, ?>>> refClasses;

  private final ReducedExecutor reducedExecutor;

  /**
   * Gives the type id for every ref of a selection's ref class, except ContentRefs, which carry
   * their own.
   */
  private final Map<Class<? extends Ref<?, ?>>, Long> refClassToTypeIdMapping;

  /**
   * Only transforms whose sendToQueryKey accepts this key are forwarded to the executor.
   */
  private final Transform.ObjectQueryKey queryKey;

  EngineBackedQueryExecutor(Collection<Long> typeIds,
                      Collection<Class<? extends Ref<?, ?>>> refClasses,
                      ReducedExecutor reducedExecutor,
                      Map<Class<? extends Ref<?, ?>>, Long> refClassToTypeIdMapping,
                      Transform.ObjectQueryKey queryKey) {
    this.typeIds = typeIds;
    this.refClasses = refClasses;
    this.reducedExecutor = reducedExecutor;
    this.refClassToTypeIdMapping = refClassToTypeIdMapping;
    this.queryKey = queryKey;
  }

  @Override
  public Collection<Long> getTypeIds() {
    return this.typeIds;
  }

  @Override
  public Optional<Callable<ObjectQueryResults>> getObjectQueryCallable(final List<QuerySelection> querySelectionList, final PagingInfo pagingInfo,
                                                                       final Criteria criteria, final List<Transform> transforms,
                                                                       final List<String> properties) {
    final List<Transform> filteredTransforms = Lists.newArrayListWithCapacity(transforms.size());
    for (Transform transform : transforms) {
      if (transform.sendToQueryKey(this.queryKey)) {
        filteredTransforms.add(transform);
      }
    }
    // A wide selection names no refs and keeps no transforms. Example: an empty selection list
    // with criteria and no transforms goes on to query everything, while the same with null
    // criteria returns absent.
    boolean isWideSelection = querySelectionList.isEmpty() && filteredTransforms.isEmpty();
    //Can't do anything:
    if (isWideSelection && (criteria == null || !transforms.isEmpty())) {
      // Absent means this executor offers no query, rather than running one over every object,
      // also when the selection's transforms are all addressed to other executors.
      return Optional.absent();
    }
    // Parallel lists: entry i of idTypes is the type of entry i of ids, and likewise uuidTypes for
    // uuids, so each pair must grow together.
    final List<String> uuids = Lists.newArrayList();
    final List<Long> uuidTypes = Lists.newArrayList();
    final List<Long> ids = Lists.newArrayList();
    final List<Long> idTypes = Lists.newArrayList();
    for (QuerySelection querySelection : querySelectionList) {
      Class<? extends Ref<?, ?>> refClass = querySelection.getRefClass();

      // A ref class missing from the mapping yields a null type id, which is passed on unchanged
      // unless the ref is a ContentRef.
      @SuppressWarnings("SuspiciousMethodCalls")
      Long mappedTypeId = refClassToTypeIdMapping.get(refClass); //All refs of a selection share one refClass, so look it up once
      for (Ref<?, ?> ref : querySelection.getReferences()) {
        Long typeId = mappedTypeId;
        if (ref instanceof ContentRef) {
          //Content refs carry their own type
          typeId = ((ContentRef)ref).getTypeId();
        }
        // A ref with both an id and a uuid is queried by id only. Ids must be Long and uuids
        // String, or the casts throw. A ref with neither fails the whole call before any Callable
        // is made.
        if (ref.getId() != null) {
          ids.add((Long)ref.getId());
          idTypes.add(typeId);
        } else if (ref.getUuid() != null) {
          uuids.add((String)ref.getUuid());
          uuidTypes.add(typeId);
        } else {
          throw new IllegalArgumentException("Expected non-null id or non-null uuid");
        }
      }
    }
    if (isWideSelection) {
      //Append an empty uuid fragment so that we query everything:
      uuids.add("");
      // A null type keeps uuidTypes the same length as uuids.
      uuidTypes.add(null);
    }
    final Criteria queryCriteria = criteria;
    return Optional.<Callable<ObjectQueryResults> >of(new Callable<ObjectQueryResults>() {
      @Override
      public ObjectQueryResults call() throws Exception {
        // The arrays are built from the captured lists each time call runs, so every call runs the
        // query again.
        final List<DictionarySubset> subsets = reducedExecutor.execute(queryCriteria, pagingInfo,
          properties.toArray(new String[properties.size()]),
          uuidTypes.toArray(new Long[uuidTypes.size()]), uuids.toArray(new String[uuids.size()]),
          idTypes.toArray(new Long[idTypes.size()]), ids.toArray(new Long[ids.size()]),
          filteredTransforms);
        // Results are wrapped for embedded search relevance, unlike the entity-backed no-search
        // path.
        return ObjectQueryResults.getForEmbeddedSearchRelevance(subsets);
      }
    });
  }

  @Override
  public Collection<Class<? extends Ref<?, ?>>> getRefClasses() {
    return refClasses;
  }

  @Override
  public String toString() {
    return "EngineBackedQueryExecutor [queryKey=" + queryKey + ", typeIds=" + typeIds + ", refClasses=" + refClasses + ", reducedExecutor=" + reducedExecutor + "]";
  }

  /**
   * The mapping's values view becomes both getTypeIds and the executor's type ids, and its keys
   * become the ref classes. Since values() is a live view, later changes to the map show up in
   * getTypeIds.
   */
  public static EngineBackedQueryExecutor get(final Transform.ObjectQueryKey objectQueryKey,
                                              final String serviceName, final Set<String> filterStrings,
                                              final Map<Class<? extends Ref<?, ?>>, Long> typeIdRefClassMapping,
                                              final ServiceContextProvider serviceContextProvider) {
    Collection<Long> typeIds = typeIdRefClassMapping.values();
    final ReducedExecutor contentReducedExecutor =
      new ReducedExecutor(serviceName, typeIds.toArray(new Long[typeIds.size()]),
              filterStrings, serviceContextProvider);
    return new EngineBackedQueryExecutor(typeIds, typeIdRefClassMapping.keySet(), contentReducedExecutor,
      typeIdRefClassMapping, objectQueryKey);
  }

  /**
   * Like the other get, but queries the given type ids instead of the mapping's values.
   */
  public static EngineBackedQueryExecutor get(final Transform.ObjectQueryKey objectQueryKey,
                                              final String serviceName, final Set<String> filterStrings,
                                              final Map<Class<? extends Ref<?, ?>>, Long> typeIdRefClassMapping,
                                              final Set<Long> typeIds, final ServiceContextProvider serviceContextProvider) {
    // Selections are still resolved through the mapping, whose type ids need not be in the given
    // set.
    final ReducedExecutor contentReducedExecutor =
      new ReducedExecutor(serviceName, typeIds.toArray(new Long[typeIds.size()]),
              filterStrings, serviceContextProvider);
    return new EngineBackedQueryExecutor(
      typeIds, typeIdRefClassMapping.keySet(), contentReducedExecutor, typeIdRefClassMapping, objectQueryKey);
  }

}
