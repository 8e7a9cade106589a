/*
 * Deletes a single content object through the ContentService from the select context and maps its
 * three checked failures to DeleteResult codes. The batch form throws
 * UnsupportedOperationException.
 */
package com.torneno.object.action.delete;

import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.util.List;

/**
 * Handles content objects such as folders, rule folders, constants,
 * freeform rules, knowledge centers and documents.
 */
public class ContentDeleteHandler implements DeleteHandler {

  public DeleteResult delete(Long id, SelectContext selectContext) {
    ContentService cs = selectContext.findServiceMatch(ContentService.class);

    try {
      cs.delete(id, Boolean.FALSE);
    } catch (PrivilegeException e) {
      return DeleteResult.insufficientPrivileges(id, e.getMessage());
    } catch (InvalidContentException e) {
      // An invalid content id is reported as object not found (code 2), which
      // ConsolidatedDeleteResult counts as deleted rather than as an error.
      return DeleteResult.objectNotFound(id, e.getMessage());
    } catch (HasChildrenException e) {
      // A folder that still has children yields code 3, which ConsolidatedDeleteResult counts as
      // an error.
      return DeleteResult.folderNotEmpty(id, e.getMessage());
    }

    return DeleteResult.success(id);
  }

  @Override
  public List<DeleteResult> delete(List<Long> ids, SelectContext selectContext) {
    throw new UnsupportedOperationException();
  }

}
