/*
 * Deletes one process model through the ProcessDesignService found in the select context, mapping
 * a privilege failure to insufficientPrivileges and an invalid model to objectNotFound; a normal
 * return yields success carrying only the id.
 */
package com.torneno.object.action.delete;

import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDesignService;

import java.util.List;

public class ProcessModelDeleteHandler implements DeleteHandler {

  @Override
  public DeleteResult delete(Long id, SelectContext selectContext) {
    ProcessDesignService pds = selectContext.findServiceMatch(ProcessDesignService.class);

    try {
      pds.deleteProcessModel(id);
    } catch (PrivilegeException e) {
      return DeleteResult.insufficientPrivileges(id, e.getMessage());
    } catch (InvalidProcessModelException e) {
      return DeleteResult.objectNotFound(id, e.getMessage());
    }

    return DeleteResult.success(id);
  }

  @Override
  public List<DeleteResult> delete(List<Long> ids, SelectContext selectContext) {
    // Batch deletion always throws, so callers must delete models one id at a time.
    throw new UnsupportedOperationException();
  }
}
