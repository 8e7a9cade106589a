/*
 * Deletes one process model folder through the ProcessDesignService from the select context and
 * converts each checked failure of deleteFolder into a DeleteResult.
 */
package com.torneno.object.action.delete;

import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.exceptions.InvalidFolderException;
import com.torneno.suiteapi.common.exceptions.InvalidStateException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDesignService;

import java.util.List;

public class ProcessModelFolderDeleteHandler implements DeleteHandler {

  @Override
  public DeleteResult delete(Long id, SelectContext selectContext) {
    ProcessDesignService pds = selectContext.findServiceMatch(ProcessDesignService.class);

    try {
      pds.deleteFolder(id);
    } catch (PrivilegeException e) {
      return DeleteResult.insufficientPrivileges(id, e.getMessage());
    } catch (InvalidFolderException e) {
      return DeleteResult.objectNotFound(id, e.getMessage());
    } catch (InvalidStateException e) {
      // Every InvalidStateException from deleteFolder is reported as folderNotEmpty, so any such
      // state error reaches callers as a non-empty folder.
      return DeleteResult.folderNotEmpty(id, e.getMessage());
    }

    return DeleteResult.success(id);
  }

  @Override
  public List<DeleteResult> delete(List<Long> ids, SelectContext selectContext) {
    // Only single-id deletion is supported here.
    throw new UnsupportedOperationException();
  }
}
