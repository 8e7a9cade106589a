package com.torneno.object.transform;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;

import java.util.List;
import java.util.Map;

/**
 * Turns stored object properties into dictionary values, one per object.
 */
public interface PropertiesToDictionaryTransformer {

  /**
   * Transforms the given properties into a list of dictionaries.
   *
   * @param uuids
   *          The uuids of the objects to transform.
   * @param properties
   *          Contains the property data to transform.
   * @param resultsSet
   *          The results to include.
   * @param objectPropertyNames
   *          The objectPropertyNames to transform.
   * @param typeToSubtypeMap
   *          Maps typeIds to portable subtype names.
   * @return
   *          The transformed dictionaries as an array of Values.
   */
  Value<Dictionary>[] toDictionaries(final List<String> uuids, final PropertiesSubset properties, final List<String> resultsSet,
      final List<ObjectPropertyName> objectPropertyNames, final Map<Long, String> typeToSubtypeMap);

  /**
   * Converts a single object. The map keys are Long, so look them up with a long: an int typeId
   * boxes to Integer and never matches.
   */
  Value<Dictionary> toDictionary(List<String> resultsSet, Object[] values, List<ObjectPropertyName> objectPropertyNames,
      Map<ObjectPropertyName, Object> properties, Map<Long, String> typeToSubtypeMap, String uuid, int typeId);

}
