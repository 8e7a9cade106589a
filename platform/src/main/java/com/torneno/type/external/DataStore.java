package com.torneno.type.external;

import com.torneno.common.EntityData;
import com.torneno.common.query.Query;
import com.torneno.suiteapi.common.Credentials;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.external.config.PersistedEntity;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * A data store opened for one configuration: reads and writes the rows of its entities, each row a
 * TypedValue of the entity's type.
 */
public interface DataStore {

  /**
   * Runs the work in one transaction, committed when it returns and rolled back when it throws.
   */
  <T> T runInTransaction(Callable<T> work) throws Exception;

  DataSubset<TypedValue, TypedValue> query(PersistedEntity entity, Query<?> query, String logLabel,
    Credentials credentials) throws Exception;

  /**
   * Inserts each row whose id is null or unknown and updates the others; returns the rows with
   * their ids.
   */
  List<EntityData> merge(List<EntityData> entityData, Credentials credentials) throws Exception;

  void close();
}
