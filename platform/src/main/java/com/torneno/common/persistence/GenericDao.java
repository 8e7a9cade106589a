package com.torneno.common.persistence;

import java.util.List;
import java.util.Set;

/**
 * Stores and reads entities of one type by id.
 */
public interface GenericDao<T, ID> {
  ID create(T t);

  T get(ID id);

  List<T> get(Set<ID> ids);

  void update(T t);

  void delete(ID id);

  void deleteAll();

  /**
   * Deletes every entity that the system did not create.
   */
  void deleteAllNonSystem();
}
