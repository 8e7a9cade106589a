/*
 * Deletes one entity by its numeric id and turns the two expected failures into result values, so
 * a missing object or a lack of privileges comes back as a DeleteResult instead of an exception.
 */
package com.torneno.object.action.delete;

import com.torneno.common.service.EntityService;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.type.TypedValue;

public abstract class AbstractEntityObjectDeleteSupport implements ObjectDeleteSupport {

  private final EntityService<?, Long> entityService;

  public AbstractEntityObjectDeleteSupport(EntityService<?, Long> entityService) {

    this.entityService = entityService;
  }

  @Override
  public DeleteResult delete(TypedValue id) {

    // The typed value must hold a Long; any other payload fails with ClassCastException before
    // deletion is tried.
    Long objectId = (Long) id.getValue();

    try {
      deleteFn().delete(objectId);
    } catch (ObjectNotFoundException e) {
      return DeleteResult.objectNotFound(objectId, e.getMessage());
    } catch (InsufficientPrivilegesException e) {
      return DeleteResult.insufficientPrivileges(objectId, e.getMessage());
    }

    return DeleteResult.success(objectId);
  }

  /**
   * Defaults to the entity service's delete; a subclass may return another function to change how
   * the delete is done.
   */
  protected DeleteFn<Long> deleteFn() {

    return entityService::delete;
  }

}
