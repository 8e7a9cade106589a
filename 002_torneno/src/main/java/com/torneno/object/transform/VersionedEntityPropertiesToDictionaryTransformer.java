/*
 * Adds per-row version numbers to entity transformation. Before rows are transformed,
 * preProcessPropertiesData gathers the distinct UUIDs across all result rows. It calls the
 * supplied function once per UUID and stores the resulting map under VERSION_NUMBER. For each row,
 * getForVersionNumber then reads the row's UUID and ID through the ResultsHelper and looks up the
 * version number in that stored map, which the parent's EDIT_LINK case passes to the edit link
 * builder. The edit link builder itself is assembled in the constructor.
 */
package com.torneno.object.transform;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.record.ui.ContentUuidWithType;
import com.torneno.record.ui.DesignObjectOpaqueUrlBuilder;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class VersionedEntityPropertiesToDictionaryTransformer extends EntityPropertiesToDictionaryTransformer {
    /**
     * Given a UUID, returns that object's map from version ID to version number.
     */
    private final Function<String, Map<Long, Integer>> designObjectUuidToVersionMapFn;

    protected VersionedEntityPropertiesToDictionaryTransformer(Type designObjectType, String imageUrlSuffix,
                                                               ContentUuidWithType.ContentType contentType,
                                                               DesignObjectOpaqueUrlBuilder designObjectOpaqueUrlBuilder,
                                                               String aosResourceName,
                                                               EntityRoleHelper entityRoleHelper,
                                                               Function<String, Map<Long, Integer>> designObjectUuidToVersionMapFn,
                                                               SettingsProvider settingsProvider) {
        // The edit link builder is created here from the content type, URL builder and settings,
        // so subclasses don't supply one.
        super(designObjectType, imageUrlSuffix,
                new DesignObjectEditLinkBuilder(contentType, designObjectOpaqueUrlBuilder, settingsProvider), aosResourceName, entityRoleHelper, settingsProvider);
        this.designObjectUuidToVersionMapFn = designObjectUuidToVersionMapFn;
    }


    @Override
    public Map<ObjectPropertyName, Object> preProcessPropertiesData(List<String> backendPropertyNames, PropertiesSubset propertiesSubset,
                                                                    List<ObjectPropertyName> objectPropertyNames) {
        // The map stays empty unless VERSION_NUMBER is requested, which skips the per-UUID
        // lookups.
        Map<ObjectPropertyName, Object> propertiesDataMapping = Maps.newHashMap();
        if (objectPropertyNames.contains(ObjectPropertyName.VERSION_NUMBER)) {
            propertiesDataMapping.put(ObjectPropertyName.VERSION_NUMBER, getUuidToVersionMapping(backendPropertyNames, propertiesSubset));
        }
        return propertiesDataMapping;
    }

    Map<String, Map<Long, Integer>> getUuidToVersionMapping(List<String> backendPropertyNames, PropertiesSubset propertiesSubset) {
        // If the UUID column is absent, this is -1 and the array read in the loop throws.
        int uuidIndex = backendPropertyNames.indexOf(ObjectPropertyName.UUID.getBackendPropertyName());
        // The set removes duplicates, so three rows sharing one UUID cause a single function call.
        final Set<String> uuids = Sets.newHashSet();
        final List<Object[]> results = propertiesSubset.getResults();
        for (Object[] result: results) {
            uuids.add((String)result[uuidIndex]);
        }
        // Keys cannot collide because they come from a set, but Collectors.toMap throws
        // NullPointerException if the function returns null for a UUID.
        Map<String, Map<Long, Integer>> uuidToVersionMap =  uuids.stream()
                .collect(Collectors.toMap(
                                uuid -> uuid,
                                uuid -> designObjectUuidToVersionMapFn.apply(uuid)
                        )
                );
        return uuidToVersionMap;
    }

    @Override
    protected Optional<Integer> getForVersionNumber(Map<ObjectPropertyName, Object> processedPropertiesData, ResultsHelper resultsHelper){
        // This is the map that preProcessPropertiesData stored under VERSION_NUMBER.
        final Map<String, Map<Long, Integer>> uuidToVersionsMap = (Map<String, Map<Long, Integer>>) processedPropertiesData.get(ObjectPropertyName.VERSION_NUMBER);
        final String uuid = (String)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.UUID);
        // Returns null if this UUID was not preprocessed, and the lookup below then fails with
        // NullPointerException.
        final Map<Long, Integer> versionIdToNumberMapping = uuidToVersionsMap.get(uuid);
        final Long versionId = (Long) resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.ID);
        // Optional.of throws when the version ID has no entry, so a returned Optional is never
        // empty.
        return Optional.of(versionIdToNumberMapping.get(versionId));
    }
}
