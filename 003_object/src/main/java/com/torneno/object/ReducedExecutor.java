package com.torneno.object;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.selector.SelectContext;
import com.torneno.object.selector.Transform;
import com.torneno.object.service.AppianObjectServiceSupport;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.tempo.util.FeatureContext;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Reduces the criteria to the filters that can match this executor's type ids, then runs one query
 * through the AppianObjectServiceSupport found under serviceName.
 */
public class ReducedExecutor implements FilterExecutor<String> {

	private static final Class LOG_CLASS = ReducedExecutor.class;
	private static final Logger LOG = Logger.getLogger(LOG_CLASS);

	// Used to obtain the service used to execute the query when executing over
	// type id(s) defined by this class
	final String serviceName;

	// The type ids this executer queries over
	final ImmutableSet<Long> typeIds;

	// A set of valid string filters that we can "Reduce" to.
	// These are used if a filter specifies an ObjectPropertyName.OBJECT_TYPE_FILTER.
	final Set<String> validObjectTypeFilters;
	
	final ServiceContextProvider serviceContextProvider;

	public ReducedExecutor(String serviceName, Long[] typeIds, Set<String> validObjectTypeFilters, ServiceContextProvider serviceContextProvider) {
		this.serviceName = serviceName;
		// ImmutableSet.copyOf throws NullPointerException on a null array or a null element, so
		// every type id must be non-null.
		this.typeIds = ImmutableSet.copyOf(typeIds);
		this.validObjectTypeFilters = validObjectTypeFilters;
		this.serviceContextProvider = serviceContextProvider;
	}

	@Override
	public List<DictionarySubset> execute(Criteria criteria, PagingInfo pagingInfo, String[] columnNames, SelectContext selectContext) {
		// Empty arrays count as "no local ids" in the known-domain check, and the null expected
		// type ids let the ids found in the criteria drive the query.
		Long[] expectedAppianLocalTypeIds= {};
		Long[] localIds = {};
		return execute(criteria, pagingInfo, columnNames, null,null,expectedAppianLocalTypeIds,localIds, new ArrayList<Transform>());
	}

	public List<DictionarySubset> execute(Criteria criteria, PagingInfo pagingInfo, String[] columnNames, Long[] expectedAppianTypeIds, String[] uuids, Long[] expectedAppianLocalTypeIds, Long[] localIds, List<Transform> transforms) {
		FeatureContext.beginMethod(LOG_CLASS, "execute");
		try {

			// valid typeIds
			// - TypedValueFilter* fields are setup to get pushed into the query
			// - TypedValueFilter fields that aren't valid are ignored
			// - all other filter types are ignored
			// in the event that no criteria is defined, behaves as a non-typed
			// related query under the hood
			TypeSpecificFilterVisitor visitor = new TypeSpecificFilterVisitor(this.typeIds, this.validObjectTypeFilters);
			CriteriaReducer reducer = new CriteriaReducer(visitor, true);
			// A null criteria skips reduction and is passed on as null. Only a non-null criteria
			// that reduces to null means nothing can match.
			boolean hadCriteria = criteria != null;
			Criteria reducedCriteria = hadCriteria ? reducer.reduce(criteria) : null;
			boolean debugEnabled = LOG.isDebugEnabled();
			if (hadCriteria && reducedCriteria == null) {
				// criteria was logically false
				// so no matches to return!
				return Lists.newArrayList();
			}
			Set<Long> visitedTypeIds = visitor.getVisitedTypeIds();
			
			// Explicit ids, uuids, local ids or transforms make the query run even when the
			// criteria named none of this executor's types. transforms is dereferenced here, so it
			// must not be null.
			boolean knownDomain = expectedAppianTypeIds!=null && expectedAppianTypeIds.length>0 || uuids!=null && uuids.length>0 || expectedAppianLocalTypeIds!=null && expectedAppianLocalTypeIds.length >0 || localIds!=null && localIds.length >0 || transforms.size() >0;
			if (visitedTypeIds.isEmpty() && !knownDomain) {
				if (debugEnabled) {
					LOG.debug("Not executing query - no valid types found in critera: " + criteria);
				}
				return Lists.newArrayList();
			}

			// Explicit expected type ids take precedence over the visited ones, even when that
			// array is empty.
			Long[] visitedTypeIdsArray = expectedAppianTypeIds != null ? expectedAppianTypeIds : visitedTypeIds.toArray(new Long[visitedTypeIds.size()]);
			// Without uuids, one placeholder is made per type id so both arrays have the same
			// length. For example, three type ids give three entries.
			if(uuids ==null){
				uuids = new String[visitedTypeIdsArray.length];
				Arrays.fill(uuids,"");
			}
			Value pagingInfoLimit = null;
			// The service is looked up again on every call, using the current service context.
			AppianObjectServiceSupport support = (AppianObjectServiceSupport) ServiceLocator.getService(serviceContextProvider.get(),serviceName);
			Transform[] transformsArray = (Transform[])transforms.toArray(new Transform[transforms.size()]);
			DictionarySubset dictionarySubset = support.getAppianObjects(
					visitedTypeIdsArray,uuids,
					expectedAppianLocalTypeIds,localIds,transformsArray,
					pagingInfo, pagingInfoLimit, reducedCriteria,
					columnNames);
			// The single result is always wrapped in a one-element list.
			return Lists.newArrayList(dictionarySubset);
		} finally {
			// endMethod runs in finally so that it pairs with beginMethod on every exit, including
			// the early empty returns.
			FeatureContext.endMethod();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[ReducedExecutor "+serviceName+":");
		
		if (typeIds!=null){
			boolean init = true;
			for (Long typeId : typeIds) {
				if (init) {
					init = false;
				} else {
					sb.append(',');
				}
				sb.append(Type.getType(typeId));
			}
		}
		sb.append(']');
		return sb.toString();
	}


}
