/*
 * Answers object queries from a list of entity object types through an EntitySelectionExecutor,
 * and always offers a query. getObjectQueryCallable converts property names to ObjectPropertyName
 * values and splits the criteria. When the criteria carry a search query, the work goes to an
 * EntitySearchQueryCallable with a search relevance adapter. Otherwise each entity object type
 * gets a property retriever for its share of the selected refs, or an empty ref list when nothing
 * is selected, and the Callable fetches dictionaries for those retrievers. Type ids and ref
 * classes are the unions of what the object types report.
 */
package com.torneno.object.query;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.SearchAndCriteria;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.EntityPropertyRetriever;
import com.torneno.object.EntitySelectionExecutor;
import com.torneno.object.ObjectQueryResults;
import com.torneno.object.selector.Transform;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.type.refs.Ref;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public final class EntityBackedQueryExecutor implements ObjectQuerySupport {

  private final Collection<Class<? extends Ref<?, ?>>> refClasses;

  private final EntitySelectionExecutor selectionExecutor;

  /**
   * This list's order sets the order of type ids and, on the unselected path, of retrievers.
   */
  private final List<EntityObjectType> entityObjectTypeList;

  /**
   * Not final: it is built on the first getTypeIds call and then cached. It is unsynchronized, so
   * concurrent first calls may each build the set.
   */
  private Collection<Long> typeIds;

  public EntityBackedQueryExecutor(Collection<Class<? extends Ref<?, ?>>> refClasses,
                                   List<EntityObjectType> entityObjectTypeList,
                                   EntitySelectionExecutor selectionExecutor) {
    this.refClasses = refClasses;
    this.selectionExecutor = selectionExecutor;
    this.entityObjectTypeList = entityObjectTypeList;
  }

  @Override
  public Collection<Long> getTypeIds() {
    if (typeIds == null) {
      // ImmutableSet drops ids shared by several object types and keeps first-seen order.
      ImmutableSet.Builder<Long> typeIdsSetBuilder = ImmutableSet.builder();
      for (EntityObjectType eot : entityObjectTypeList) {
        typeIdsSetBuilder.addAll(eot.getTypeIds());
      }
      typeIds = typeIdsSetBuilder.build();
    }
    return typeIds;
  }

  @Override
  public Optional<Callable<ObjectQueryResults>> getObjectQueryCallable(final List<QuerySelection> querySelectionList,
                                                               final PagingInfo pagingInfo, final Criteria criteria,
                                                               final List<Transform> transforms,
                                                               final List<String> properties) {
    final List<ObjectPropertyName> propertyNames = Lists.newArrayList();
    for (String name : properties) {
      // Names are converted before either Callable is built, so both paths receive the same
      // converted names.
      propertyNames.add(ObjectPropertyName.getPropertyNameByExpressionName(name));
    }

    // Splits the criteria into a search query and the rest; only a non-null search query picks the
    // search path.
    SearchAndCriteria searchAndCriteria = SearchAndCriteria.getSearchFilterAndCriteria(criteria);
    if (searchAndCriteria.getSearchQuery() != null) {
      return Optional.<Callable<ObjectQueryResults>>of(searchQueryCallable(querySelectionList, pagingInfo, propertyNames, searchAndCriteria));
    } else {
      return Optional.<Callable<ObjectQueryResults>>of(noSearchQueryCallable(querySelectionList, criteria, pagingInfo, propertyNames));
    }
  }

  private Callable<ObjectQueryResults> searchQueryCallable(final List<QuerySelection> querySelectionList, final PagingInfo pagingInfo,
                                                           final List<ObjectPropertyName> propertyNames, SearchAndCriteria searchAndCriteria) {

    // The adapter is built from the split criteria, so the search path never receives the raw
    // criteria.
    SearchRelevanceCriteriaProvider adapter = SearchRelevanceCriteriaProvider.getForSearchAndCriteria(searchAndCriteria);

    return new EntitySearchQueryCallable(querySelectionList, entityObjectTypeList, pagingInfo, propertyNames, selectionExecutor, adapter);
  }

  private Callable<ObjectQueryResults> noSearchQueryCallable(final List<QuerySelection> querySelectionList, final Criteria criteria, final PagingInfo pagingInfo,
                                                             final List<ObjectPropertyName> propertyNames) {
    // Retrievers are built now, when the Callable is made; only the dictionary fetch waits until
    // call runs.
    final List<EntityPropertyRetriever> retrievers = querySelectionList.isEmpty() ? allRetrievers(criteria)
        : retrieversForQuerySelections(querySelectionList, criteria);
    return new Callable<ObjectQueryResults>() {
      @Override
      public ObjectQueryResults call() throws Exception {
        final List<DictionarySubset> subsets =
          selectionExecutor.getDictionaries(retrievers, pagingInfo, null, propertyNames);
        // Results are marked as having no search relevance, unlike the search path and the
        // engine-backed executor.
        return ObjectQueryResults.getForNoSearchRelevance(subsets);
      }
    };
  }


  private List<EntityPropertyRetriever> allRetrievers(Criteria criteria) {
    List<EntityPropertyRetriever> retrievers = Lists.newArrayList();
    for (EntityObjectType objectType : entityObjectTypeList) {
      // One retriever per object type in list order, each with an empty ref list and the full
      // criteria.
      retrievers.add(objectType.getEntityPropertyRetriever(Lists.<Ref<?, ?>>newArrayList(), criteria));
    }
    return retrievers;
  }

  private List<EntityPropertyRetriever> retrieversForQuerySelections(List<QuerySelection> querySelectionList,
                                                                Criteria criteria) {
    // Example: with selections of ref classes A and B, an object type supporting only A gets A's
    // refs, and one supporting neither gets no retriever. Refs are gathered in a set, so a ref
    // selected twice is fetched once and ref order is lost.
    Map<EntityObjectType, Set<Ref<?, ?>>> objectTypeToSelectionMapping = Maps.newHashMap();
    for (EntityObjectType objectType : entityObjectTypeList) {
      Set<Ref<?, ?>> refSet = Sets.newHashSet();
      for (QuerySelection querySelection : querySelectionList) {
        //Only select refs whose refClass this object type supports
        if (objectType.getSupportedRefClasses().contains(querySelection.getRefClass())) {
          refSet.addAll(querySelection.getReferences());
        }
      }
      // Object types with no matching refs get no retriever, and if none match, the Callable
      // fetches with an empty retriever list.
      if (!refSet.isEmpty()) {
        objectTypeToSelectionMapping.put(objectType, refSet);
      }
    }
    List<EntityPropertyRetriever> retrievers = Lists.newArrayList();
    // HashMap iteration, so retriever order is unspecified, unlike allRetrievers, which follows
    // list order.
    for (Map.Entry<EntityObjectType, Set<Ref<?, ?>>> entry : objectTypeToSelectionMapping.entrySet()) {
       retrievers.add(entry.getKey().getEntityPropertyRetriever(Lists.newArrayList(entry.getValue()), criteria));
    }
    return retrievers;
  }

  @Override
  public Collection<Class<? extends Ref<?, ?>>> getRefClasses() {
    return refClasses;
  }

  public static EntityBackedQueryExecutor get(final EntitySelectionExecutor entitySelectionExecutor,
    List<EntityObjectType> entityObjectTypeList) {
    // A set, so a ref class supported by several object types appears once.
    Set<Class<? extends Ref<?, ?>>> refClasses = Sets.newHashSet();
    for (EntityObjectType entityObjectType : entityObjectTypeList) {
      refClasses.addAll(entityObjectType.getSupportedRefClasses());
    }
    return new EntityBackedQueryExecutor(refClasses, entityObjectTypeList, entitySelectionExecutor);
  }

  @Override
  public String toString() {
    return "EntityBackedQueryExecutor []";
  }
}
