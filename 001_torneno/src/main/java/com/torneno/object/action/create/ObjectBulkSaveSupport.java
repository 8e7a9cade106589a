package com.torneno.object.action.create;

import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Collection;
import java.util.List;

public interface ObjectBulkSaveSupport<T> extends ObjectSaveSupport<T> {
  /**
   * Saves the whole list in one call and returns a single result for it, not one per object.
   */
  ObjectSaveResult bulkSave(List<T> objects) throws AppianObjectActionException;
  /**
   * Returns a collection of all the Bulk-create supported Object Type IDs.
   * @return All Object Type IDs that this implementation supports Bulk-create features.
   */
  Collection<Long> getBulkTypeIds();
  List<T> objectsFromTv(TypedValue value);
}
