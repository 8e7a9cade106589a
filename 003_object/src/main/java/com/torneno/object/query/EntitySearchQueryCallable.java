package com.torneno.object.query;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.EntityPropertyRetriever;
import com.torneno.object.EntitySelectionExecutor;
import com.torneno.object.ObjectQueryResults;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.type.refs.Ref;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Searches across object types one relevance tier at a time, adding each tier's results in order.
 */
public class EntitySearchQueryCallable implements Callable<ObjectQueryResults> {

    private final List<QuerySelection> querySelections;
    private final List<EntityObjectType> entityObjectTypes;
    private final PagingInfo pagingInfo;
    private final List<ObjectPropertyName> propertyNames;
    private final EntitySelectionExecutor entitySelectionExecutor;
    private final SearchRelevanceCriteriaProvider sortRelevanceCriteriaAdapter;

    /**
     * @param querySelections All references to query on
     * @param entityObjectTypes The object types that will be used to obtain property retrievers
     * @param pagingInfo The paging info for retrieving results
     * @param propertyNames The properties to query
     * @param entitySelectionExecutor Executor to run queries
     * @param sortRelevanceCriteriaAdapter Supplies criteria for relevance-search
     */
    public EntitySearchQueryCallable(List<QuerySelection> querySelections, List<EntityObjectType> entityObjectTypes, PagingInfo pagingInfo,
                                     List<ObjectPropertyName> propertyNames, EntitySelectionExecutor entitySelectionExecutor,
                                     SearchRelevanceCriteriaProvider sortRelevanceCriteriaAdapter) {
        this.querySelections = querySelections;
        this.entityObjectTypes = entityObjectTypes;
        this.pagingInfo = pagingInfo;
        this.propertyNames = propertyNames;
        this.entitySelectionExecutor = entitySelectionExecutor;
        this.sortRelevanceCriteriaAdapter = sortRelevanceCriteriaAdapter;
    }

    @Override
    public ObjectQueryResults call() throws Exception {
        ObjectQueryResults results = ObjectQueryResults.getEmpty();
        // SearchRelevance is used here to merge results from multiple criteria
        for (SearchRelevance searchRelevance : sortRelevanceCriteriaAdapter.getSearchRelevanceOrder()) {
            Criteria relevanceCriteria = sortRelevanceCriteriaAdapter.getCriteriaForSearchRelevance(searchRelevance);
            List<EntityPropertyRetriever> retrievers = retrieversForCriteria(relevanceCriteria);
            List<DictionarySubset> subsets = entitySelectionExecutor.getDictionaries(retrievers, pagingInfo, null, propertyNames);
            results.addSubsets(searchRelevance, subsets);

            // Stops once enough rows exist to fill the requested page. For example, start index 20
            // and batch size 10 stop at 30 results, and later tiers are not queried. A batch size
            // of -1 (all rows) queries every tier.
            if (pagingInfo.getBatchSize() >= 0 && results.getSize() >= pagingInfo.getStartIndex() + pagingInfo.getBatchSize()) {
                break;
            }
        }

        return results;
    }

    /**
     * One retriever per type with no references, so each is limited only by the criteria.
     */
    private List<EntityPropertyRetriever> allRetrievers(Criteria criteria)
    {
        List<EntityPropertyRetriever> retrievers = Lists.newArrayList();
        for(EntityObjectType objectType : entityObjectTypes) {
            retrievers.add(objectType.getEntityPropertyRetriever(Lists.<Ref<?, ?>>newArrayList(), criteria));
        }
        return retrievers;
    }

    private List<EntityPropertyRetriever> retrieversForCriteria(Criteria criteria)
    {
        // No selections means every object type is searched.
        if (querySelections.isEmpty()) {
            return allRetrievers(criteria);
        }

        Map<EntityObjectType, Set<Ref<?, ?>>> objectTypeToSelectionMapping = Maps.newHashMap();
        for (EntityObjectType objectType : entityObjectTypes) {

            Set<Ref<?, ?>> refSet = Sets.newHashSet();
            for (QuerySelection querySelection : querySelections) {
                //if refs don't contain this type of object, we skip applying them
                if (!objectType.getSupportedRefClasses().contains(querySelection.getRefClass())) {
                    continue;
                }

                Collection<? extends Ref<?, ?>> references = querySelection.getReferences();
                if (references.size() == 1) {
                    Ref<?, ?> ref = Iterables.getOnlyElement(references);
                    //if the selection is a single particular type, the refs in question are things of the same type, and they
                    //don't set an id or UUID, it basically means 'everything of this type it can see', so we can add it all
                    //without any constraint
                    if (ref.getId() == null && Strings.isNullOrEmpty((String) ref.getUuid())) {
                        // The wildcard ref alone constrains the search to this type's type ids.
                        objectTypeToSelectionMapping.put(objectType, Sets.<Ref<?, ?>> newHashSet(ref));
                        refSet.clear();
                        break;
                    }
                    refSet.addAll(references);
                } else {
                    refSet.addAll(references);
                }
            }
            // Types with no matching selection get no retriever and are left out of the search.
            if (!refSet.isEmpty()) {
                objectTypeToSelectionMapping.put(objectType, refSet);
            }
        }

        // Retriever order follows HashMap iteration, not the order of entityObjectTypes.
        List<EntityPropertyRetriever> retrievers = Lists.newArrayList();
        for (Map.Entry<EntityObjectType, Set<Ref<?, ?>>> entry : objectTypeToSelectionMapping.entrySet()) {
            retrievers.add(entry.getKey().getEntityPropertyRetriever(Lists.<Ref<?, ?>> newArrayList(entry.getValue()), criteria));
        }
        return retrievers;
    }
}
