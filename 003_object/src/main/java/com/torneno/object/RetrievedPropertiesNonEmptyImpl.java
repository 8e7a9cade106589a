/*
 * Holds one page of raw property rows together with the entity's column layout, and turns them
 * into dictionary values. A caller first uses getReferencedUserIds to learn which user ids appear
 * in username-typed columns, resolves those ids to names, and passes the resulting map to
 * getDictionarySubset, which hands it to the transformer while building each dictionary. Equality
 * and hashing consider only the entity properties and the row subset, not the transformer, role
 * names or type service.
 */
package com.torneno.object;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.transform.PropertiesToDictionaryTransformer;
import com.torneno.suiteapi.type.TypeService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

class RetrievedPropertiesNonEmptyImpl implements RetrievedProperties {
    private final PropertiesToDictionaryTransformer transformer;
    private final PropertiesSubset propertiesSubset;
    private final List<String> userRoleNames;
    private final EntityProperties entityProperties;
    private final TypeService typeService;

    public RetrievedPropertiesNonEmptyImpl(PropertiesToDictionaryTransformer transformer, PropertiesSubset propertiesSubset, List<String> userRoleNames,
	    EntityProperties entityProperties, TypeService typeService) {
	super();
	// Every collaborator is required, so a null argument fails here with a NullPointerException
	// rather than later during transformation.
	this.transformer = Preconditions.checkNotNull(transformer);
	this.propertiesSubset = Preconditions.checkNotNull(propertiesSubset);
	this.userRoleNames = Preconditions.checkNotNull(userRoleNames);
	this.entityProperties = Preconditions.checkNotNull(entityProperties);
	this.typeService = Preconditions.checkNotNull(typeService);
    }

    @Override
    public Set<Long> getReferencedUserIds() {
	Set<Long> userIds = Sets.newHashSet();
	// identify columns holding user ids and collect them
	int i = 0;
	for (ObjectPropertyName propertyName : entityProperties.getFilteredObjectPropertyNameList()) {
	    if (Type.USERNAME.equals(propertyName.getType())) {
		for (Object[] propertyValues : propertiesSubset.getResults()) {
		    // Each row's value in a username column is cast to Long, and the set keeps each
		    // distinct id once, so ten rows by the same user add one entry.
		    Long userId = (Long) propertyValues[i];
		    userIds.add(userId);
		}
	    }
	    // Incremented for every property, not only username ones, so the index stays aligned with
	    // the row columns.
	    i++;
	}
	return userIds;
    }

    @Override
    public DictionarySubset getDictionarySubset(Map<Long, String> idToUsernameMap) {

	// The full column and property name lists are passed here, unlike the filtered list used when
	// collecting user ids.
	Value<Dictionary>[] dictionaries = transformer.toDictionaries(entityProperties.getEntityColumnNameList(), propertiesSubset, userRoleNames,
		entityProperties.getObjectPropertyNameList(), idToUsernameMap, typeService);
	DictionarySubset dictionarySubset = new DictionarySubset();
	dictionarySubset.setValue(dictionaries);
	// The total count is copied from the subset rather than taken from the length of the
	// dictionary array.
	dictionarySubset.setTotalCount(propertiesSubset.getTotalCount());
	return dictionarySubset;
    }

    @Override
    public int hashCode() {
	// Combines only the two fields compared by equals, so equal objects always get equal hashes.
	final int prime = 31;
	int result = 1;
	result = prime * result + ((entityProperties == null) ? 0 : entityProperties.hashCode());
	result = prime * result + ((propertiesSubset == null) ? 0 : propertiesSubset.hashCode());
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
	RetrievedPropertiesNonEmptyImpl other = (RetrievedPropertiesNonEmptyImpl) obj;
	if (entityProperties == null) {
	    if (other.entityProperties != null)
		return false;
	} else if (!entityProperties.equals(other.entityProperties))
	    return false;
	if (propertiesSubset == null) {
	    if (other.propertiesSubset != null)
		return false;
	} else if (!propertiesSubset.equals(other.propertiesSubset))
	    return false;
	return true;
    }

    @Override
    public String toString() {
	return "RetrievedPropertiesNonEmptyImpl [propertiesSubset=" + propertiesSubset + ", entityProperties=" + entityProperties + "]";
    }

}
