/*
 * Deletes one feed through the FeedService from the select context, passing the id as a
 * one-element set. An InsufficientPrivilegesException becomes code 1, other exceptions propagate,
 * and the list form throws UnsupportedOperationException.
 */
package com.torneno.object.action.delete;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.object.selector.SelectContext;
import com.torneno.tempo.rdbms.FeedService;
import com.google.common.collect.Sets;

import java.util.List;

/**
 * Handles deleting feeds by ID in the rdbms database.
 */
public class FeedDeleteHandler implements DeleteHandler {

  @Override
  public DeleteResult delete(Long id, SelectContext selectContext) {
    FeedService fs = selectContext.findServiceMatch(FeedService.class);

    try {
      fs.deleteFeeds(Sets.newHashSet(id));
    } catch (InsufficientPrivilegesException e) {
      // This handler has no not-found case; only a privilege failure produces a result that is not
      // a success.
      return DeleteResult.insufficientPrivileges(id, e.getMessage());
    }

    return DeleteResult.success(id);
  }

  @Override
  public List<DeleteResult> delete(List<Long> ids, SelectContext selectContext) {
    throw new UnsupportedOperationException();
  }

}
