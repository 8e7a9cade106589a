/*
 * Deletes one group type, first looking up its name so that the success result carries it for
 * LoggingDeleteHandler, which wraps this handler in the type map.
 */
package com.torneno.object.action.delete;

import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.exceptions.GroupsExtantException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupTypeException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.personalization.GroupTypeService;

import java.util.List;

/**
 * Handles group types.
 */
public class GroupTypeDeleteHandler implements DeleteHandler {

  public DeleteResult delete(Long id, SelectContext selectContext) {
    GroupTypeService gts = selectContext.findServiceMatch(GroupTypeService.class);
    // Stays empty when the lookup fails, so a success after a failed lookup carries an empty name.
    String objectName = "";
    try {
      objectName = gts.getGroupTypeName(id);
    } catch (InvalidGroupTypeException e) {
      // Swallow and try to delete anyway.  The error message will explain.
    }
    try {
      gts.deleteGroupType(id);
    } catch (InvalidGroupTypeException e) {
      return DeleteResult.objectNotFound(id, e.getMessage());
    } catch (GroupsExtantException e) {
      // Groups that still exist for this type yield code 4, a code that no other shown handler
      // produces.
      return DeleteResult.failure(id, e.getMessage(), 4);
    } catch (Exception e) {
      // Only a PrivilegeException wrapped as the cause maps to code 1. Any other exception,
      // including a PrivilegeException thrown directly, becomes -1 with the outer message.
      Throwable cause = e.getCause();
      if (cause instanceof PrivilegeException) {
        return DeleteResult.insufficientPrivileges(id, cause.getMessage());
      }
      return DeleteResult.unexpectedException(id, e.getMessage());
    }
    return DeleteResult.success(id, objectName);
  }

  @Override
  public List<DeleteResult> delete(List<Long> ids, SelectContext selectContext) {
    throw new UnsupportedOperationException();
  }

}
