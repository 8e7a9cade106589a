/*
 * Deletes one UI container via the UiContainerService taken from the select context. A missing
 * container or missing privileges become DeleteResults, and a normal return from delete yields
 * success with only the id.
 */
package com.torneno.object.action.delete;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.selector.SelectContext;
import com.torneno.uicontainer.service.UiContainerService;

import java.util.List;

import org.apache.log4j.Logger;

public class UiContainerDeleteHandler implements DeleteHandler {
  private static final Logger LOG = Logger.getLogger(UiContainerDeleteHandler.class.getName());

  @Override
  public DeleteResult delete(Long id, SelectContext selectContext) {
    UiContainerService uics = selectContext.findServiceMatch(UiContainerService.class);
    
    try {
      uics.delete(id);
    } catch (ObjectNotFoundException e) {
      return DeleteResult.objectNotFound(id, e.getMessage());
    } catch (InsufficientPrivilegesException e) {
      return DeleteResult.insufficientPrivileges(id, e.getMessage());
    }
    return DeleteResult.success(id);
  }

  @Override
  public List<DeleteResult> delete(List<Long> ids, SelectContext selectContext) {
    // Batch deletion is not supported and always throws UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }
}
