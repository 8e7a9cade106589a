/*
 * Fetches the requested columns for a fixed set of entity references, plus a role name per row
 * when roles are asked for, and wraps them in a RetrievedProperties. IdsAndUuids splits the
 * references into a uuid set and an id set. retrieveProperties queries the service by uuid when
 * any uuid is present and by id otherwise, passing on the caller's paging. Role names are fetched
 * only when the requested properties include the role property, and are matched to result rows
 * through the id column.
 */
package com.torneno.object;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.transform.PropertiesToDictionaryTransformer;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.type.refs.Ref;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class EntityPropertyRetrieverRefImpl<T extends Ref<Long, String>> implements EntityPropertyRetriever {

	private static final Class LOG_CLASS = EntityPropertyRetrieverRefImpl.class;
	private final String name; // debugging
	private final AppianObjectEntityService service;
	private final PropertiesToDictionaryTransformer transformer;
	private final IdsAndUuids<?> idsAndUuids;
	private final TypeService typeService;

	public EntityPropertyRetrieverRefImpl(String name, AppianObjectEntityService service,
			PropertiesToDictionaryTransformer transformer, List<T> refs, TypeService typeService) {
		// Each ref with a null or empty uuid is kept by its id, and every other ref by its uuid.
		this(name, service, transformer, new IdsAndUuids<T>(refs), typeService);
	}

	public EntityPropertyRetrieverRefImpl(String name, AppianObjectEntityService service,
			PropertiesToDictionaryTransformer transformer, IdsAndUuids<?> idsAndUuids, TypeService typeService) {
		this.name = name;
		this.service = service;
		this.transformer = transformer;
		this.idsAndUuids = idsAndUuids;
		this.typeService = typeService;
	}

	@Override
	public RetrievedProperties retrieveProperties(PagingInfo pagingInfo, EntityProperties entityProperties) {
		FeatureContext.beginMethod(LOG_CLASS, "retrieveProperties");
		try {
			// With no references there is no query at all; the shared empty result is returned.
			if (idsAndUuids.isEmpty()) {
				return RetrievedPropertiesEmptyImpl.getInstance();
			}

			PropertiesSubset propertiesSubset = null;
			List<String> userRoleNames = Lists.newArrayList();
			Map<Long, String> idsToUserRoleNames = Maps.newHashMap();

			boolean containsRoleProperty = entityProperties.containsRoleProperty();
			List<String> entityColumnNames = entityProperties.getEntityColumnNameList();
			// When any uuid is present, the query goes by uuid alone and the id set is not read.
			if (!idsAndUuids.getUuids().isEmpty()) {
				Set<String> uuids = idsAndUuids.getUuids();
				propertiesSubset = service.getColumnsByUuid(uuids, pagingInfo, entityColumnNames);
				if (containsRoleProperty) {
					// Roles are keyed by numeric id, so the uuids are first mapped to ids, and the
					// values are gathered into a set.
					Set<Long> ids = Sets.newHashSet(service.getIdsFromUuids(uuids.toArray(new String[uuids.size()]))
							.values());
					idsToUserRoleNames = service.getUserRoleNames(ids);  // Only call this if roles are required
				}
			} else {
				Set<Long> ids = idsAndUuids.getIds();
				propertiesSubset = service.getColumnsById(ids, pagingInfo, entityColumnNames);
				if (containsRoleProperty) {
					idsToUserRoleNames = service.getUserRoleNames(ids);  // Only call this if roles are required
				}
			}

			if (containsRoleProperty) {
				// Roles are paired with rows by id, so every row gets exactly one role entry.
				// order the role names by the id column of each result row
				int idIndex = entityColumnNames.indexOf(ObjectPropertyName.ID.getBackendPropertyName());
				userRoleNames = getOrderedUserRoleNames(idIndex, propertiesSubset.getResults(), idsToUserRoleNames);
			}
			// userRoleNames stays an empty list when roles were not requested.
			return new RetrievedPropertiesNonEmptyImpl(transformer, propertiesSubset, userRoleNames, entityProperties, this.typeService);
		} finally {
			FeatureContext.endMethod();
		}
	}

	/**
	 * Returns one entry per result row, in row order, by looking up the row's id cell (cast to
	 * Long) in the map; an id absent from the map adds null. For example, rows with ids 7 then 3
	 * and a map {3:A, 7:B} give [B, A].
	 */
	private List<String> getOrderedUserRoleNames(int idIndex, List<Object[]> results, Map<Long, String> idsToRoleNames) {
		List<String> roleNames = Lists.newArrayList();
		for (Object[] result : results) {
			Long id = (Long) result[idIndex];
			roleNames.add(idsToRoleNames.get(id));
		}
		return roleNames;
	}

	@Override
	public String toString() {
		return "[EntityPropertyRetrieverRefImpl " + name + ": idsAndUuids=" + idsAndUuids + "]";
	}

    /**
     * typeService is left out of both hashCode and equals, so two retrievers that differ only
     * there compare equal.
     */
    @Override 
    public int hashCode() {
    	final int prime = 31;
		int result = 1;
		result = prime * result + ((idsAndUuids == null) ? 0 : idsAndUuids.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((service == null) ? 0 : service.hashCode());
		result = prime * result + ((transformer == null) ? 0 : transformer.hashCode());
		return result;
    }
 
    @Override 
    public boolean equals(Object obj) {
       if (this == obj)
             return true;
       if (obj == null)
             return false;
       if (getClass() != obj.getClass())
             return false;
       EntityPropertyRetrieverRefImpl<?> other = (EntityPropertyRetrieverRefImpl<?>) obj;
       return Objects.equals(idsAndUuids, other.idsAndUuids) &&
    		  Objects.equals(name, other.name) && 
    		  Objects.equals(service, other.service) && 
    		  Objects.equals(transformer, other.transformer);
    }
}
