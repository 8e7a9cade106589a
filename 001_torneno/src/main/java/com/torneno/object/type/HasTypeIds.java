package com.torneno.object.type;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** For an object class that supports one or more types */
public interface HasTypeIds {

  /** The set of types (by long id) for which this object class supports actions, optional details, etc. */
  Collection<Long> getTypeIds();

  /**
   * Transforms an optional list of HasTypeId objects into a mapping of type_ids (`Long`) to HasTypeId objects. Throws an {@link IllegalArgumentException} if a typeId is
   * mapped to more than one HasTypeId object.
   *
   * @param hasTypeIdsList
   * An optional list of objects that have a type_id associated with them.
   * @return HasTypeId objects mapped by type_id
   * @throws IllegalArgumentException
   * Throws exception if a typeId is supported by more than one HasTypeId in the input list
   */
  static <T extends HasTypeIds> Map<Long, T> getUniqueTypeToSupportMapping(Optional<List<T>> hasTypeIdsList) throws IllegalArgumentException {
      // The returned map is a mutable HashMap with no defined iteration order.
      Map<Long, T> typeToHasTypeIdsMapping = Maps.newHashMap();
      // An empty Optional yields an empty map.
      for (T hasTypeIds : hasTypeIdsList.orElse(Lists.newArrayList())) {
          for (Long typeId : hasTypeIds.getTypeIds()) {
              // This also throws when one instance lists the same typeId twice; the message then
              // names the same class twice.
              if (typeToHasTypeIdsMapping.containsKey(typeId)) {
                  T existingSupport = typeToHasTypeIdsMapping.get(typeId);
                  throw new IllegalArgumentException(String.format(
                      "The typeId %d cannot be supported by %s since %s already supports it.",
                      typeId,
                      hasTypeIds.getClass().toString(),
                      existingSupport.getClass().toString()));
              }

              typeToHasTypeIdsMapping.put(typeId, hasTypeIds);
          }
      }

      return typeToHasTypeIdsMapping;
  }
}
