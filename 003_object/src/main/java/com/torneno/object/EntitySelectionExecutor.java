/*
 * Builds one DictionarySubset per retriever, in the retrievers' order, from properties fetched
 * with one shared paging request. The sort fields are first translated to backend names and each
 * retriever is run. The user ids referenced across all results are then gathered, so that
 * usernames are resolved in a single userService call before the subsets are built.
 */
package com.torneno.object;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.tempo.util.FeatureContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Retrieves the properties for a set of entities and stores them in a dictionary
 * along with any names of referenced users.  See {@see RetrievedProperties}.
 * 
 */
public class EntitySelectionExecutor implements ObjectSelectionExecutor {
	private static final Class LOG_CLASS = EntitySelectionExecutor.class;

	private final UserService userService;

	public EntitySelectionExecutor(UserService userService) {
		this.userService = userService;
	}

	@Override
	public List<DictionarySubset> getDictionaries(List<EntityPropertyRetriever> retrievers, PagingInfo pagingInfo, Value<?> pagingLimit,
			List<ObjectPropertyName> properties) {
		
		FeatureContext.beginMethod(LOG_CLASS, "getDictionaries");
		try {
			int retrieversSize = retrievers.size();
			List<RetrievedProperties> retrievedPropertiesList = Lists.newArrayListWithExpectedSize(retrieversSize);
	
			Set<Long> userIds = Sets.newHashSet();
	
			// Translate sort info to backend DB property names
			List<SortInfo> entitySortInfoList = Lists.newArrayListWithExpectedSize(pagingInfo.getSort().size());
			for (SortInfo baseSortInfo : pagingInfo.getSort()) {
				String baseField = baseSortInfo.getField();
				ObjectPropertyName opn = ObjectPropertyName.getPropertyNameByExpressionName(baseField);
				String entityPropertyName = opn.getBackendPropertyName();
				if (entityPropertyName != null) {
					entitySortInfoList.add(new SortInfo(entityPropertyName, baseSortInfo.isAscending()));
				}
			}
			// Start index and batch size pass through unchanged; only the sort keys differ.
			PagingInfo entityPagingInfo = new PagingInfo(pagingInfo.getStartIndex(), pagingInfo.getBatchSize(), entitySortInfoList);
			EntityProperties entityProperties = EntityProperties.getEntityProperties(properties);
	
			// This first pass only fetches results and collects user ids, because dictionaries
			// can't be built until every referenced id is known.
			for (EntityPropertyRetriever retriever : retrievers) {
				RetrievedProperties retrievedProperties = retriever.retrieveProperties(entityPagingInfo, entityProperties);
				userIds.addAll(retrievedProperties.getReferencedUserIds());
				retrievedPropertiesList.add(retrievedProperties);
			}
	
			// One lookup covers all retrievers, and the same map is handed to each result.
			Map<Long, String> userIdsToUsernames = userService.getUsernamesFromIds(userIds);
			List<DictionarySubset> dictionarySubsets = Lists.newArrayListWithCapacity(retrieversSize);
			for (RetrievedProperties retrievedProperties : retrievedPropertiesList) {
				dictionarySubsets.add(retrievedProperties.getDictionarySubset(userIdsToUsernames));
			}
	
			return dictionarySubsets;
		} finally {
			FeatureContext.endMethod();
		}
	}
}
