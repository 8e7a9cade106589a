/*
 * Contract for retrieved object properties: report the referenced user ids, then build
 * dictionaries using their usernames.
 */
package com.torneno.object;

import com.torneno.common.paging.DictionarySubset;

import java.util.Map;
import java.util.Set;

public interface RetrievedProperties {

    Set<Long> getReferencedUserIds();

    DictionarySubset getDictionarySubset(Map<Long, String> userNamesById);

}
