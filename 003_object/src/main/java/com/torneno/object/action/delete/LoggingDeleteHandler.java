/*
 * Decorator that passes each delete to a wrapped handler and returns its results unchanged. For
 * each result with status code 0, it logs through DeleteLogger the id, the fixed type, the
 * result's name and the service context's name.
 */
package com.torneno.object.action.delete;

import com.torneno.common.logging.DeleteLogger;
import com.torneno.core.expr.portable.Type;
import com.torneno.object.selector.SelectContext;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Delegates to another concrete Handler and additionally logs after successful deletes.
 *
 */
public final class LoggingDeleteHandler implements DeleteHandler {
  private final DeleteHandler deleteHandler;
  private final Type type;

  private LoggingDeleteHandler(final DeleteHandler deleteHandler, final Type type) {
    // Both arguments are required, and a null one fails at once with NullPointerException.
    this.deleteHandler = Preconditions.checkNotNull(deleteHandler);
    this.type = Preconditions.checkNotNull(type);
  }

  @Override
  public DeleteResult delete(Long id, SelectContext selectContext) {
    DeleteResult deleteResult = deleteHandler.delete(id, selectContext);
    // Not-found results (code 2) are not logged, although ConsolidatedDeleteResult counts them as
    // deleted.
    if (deleteResult.getStatusCode() == 0) {
      DeleteLogger.logInfo(id, type, deleteResult.getObjectName(), selectContext.getServiceContext().getName());
    }
    return deleteResult;
  }

  public static LoggingDeleteHandler wrap(final DeleteHandler deleteHandler, final Type type) {
    return new LoggingDeleteHandler(deleteHandler, type);
  }

  @Override
  public List<DeleteResult> delete(List<Long> ids, SelectContext selectContext) {
    List<DeleteResult> resultList = deleteHandler.delete(ids, selectContext);
    String contextName = selectContext.getServiceContext().getName();

    // Log successes
    for (int i = 0; i < ids.size(); i++) {
      // Results are paired with ids by index, so the wrapped handler must return at least one
      // result per id, in input order.
      DeleteResult result = resultList.get(i);
      if (result.getStatusCode() == 0) { // success
        DeleteLogger.logInfo(ids.get(i), type, result.getObjectName(), contextName);
      }
    }

    return resultList;
  }
}
