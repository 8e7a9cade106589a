package com.torneno.object.action.delete;

import com.torneno.object.selector.SelectContext;

import java.util.List;

/**
 * Used for handling delete actions.
 * Retrieves an appropriate service from the passed context and delegates the request
 * to delete the provided id.
 *
 */
@Deprecated
public interface DeleteHandler {
  DeleteResult delete(Long id, SelectContext selectContext);

  /**
   * Batch delete objects of the same type and retrieve results for each objects successful or not.
   * @param ids to delete
   * @param selectContext
   * @return Result of each delete indexed with the delete id
   */
  List<DeleteResult> delete(List<Long> ids, SelectContext selectContext);
}
