/*
 * Deletes one record type via the RecordTypeService in the select context, reporting privilege and
 * not-found errors as DeleteResults rather than throwing; success carries only the id.
 */
package com.torneno.object.action.delete;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.selector.SelectContext;
import com.torneno.record.service.RecordTypeService;

import java.util.List;

public class RecordTypeDeleteHandler implements DeleteHandler {
  @Override
  public DeleteResult delete(Long id, SelectContext selectContext) {
    RecordTypeService rts = selectContext.findServiceMatch(RecordTypeService.class);
    
    try {
      rts.delete(id);
    } catch (InsufficientPrivilegesException e) {
      return DeleteResult.insufficientPrivileges(id, e.getMessage());
    } catch (ObjectNotFoundException e) {
      return DeleteResult.objectNotFound(id, e.getMessage());
    }
    return DeleteResult.success(id);
  }

  @Override
  public List<DeleteResult> delete(List<Long> ids, SelectContext selectContext) {
    // The list form always throws UnsupportedOperationException, so batch callers must loop over
    // ids.
    throw new UnsupportedOperationException();
  }
}
