/*
 * Deletes one portal page through the PageService from the select context and turns each checked
 * exception of the delete into a DeleteResult; the batch form is not supported.
 */
package com.torneno.object.action.delete;

import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.exceptions.InvalidPageException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.portal.PageService;

import java.util.List;

public class PageDeleteHandler implements DeleteHandler {

  @Override
  public DeleteResult delete(Long id, SelectContext selectContext) {
    PageService ps = selectContext.findServiceMatch(PageService.class);

    // Stays empty if the lookup below fails, so a successful delete still reports success, just
    // with an empty name.
    String objectName = "";
    try {
      // The name is read before deletePage so that it is captured while the page still exists.
      objectName = ps.getPage(id).getName();
    } catch (PrivilegeException | InvalidPageException | InvalidUserException e) {
      // If we can't get the page name, the response keeps an empty name
    }

    try {
      ps.deletePage(id);
    } catch (InvalidUserException e) {
      return DeleteResult.unexpectedException(id, e.getMessage());
    } catch (PrivilegeException e) {
      return DeleteResult.insufficientPrivileges(id, e.getMessage());
    } catch (InvalidPageException e) {
      return DeleteResult.objectNotFound(id, e.getMessage());
    }

    return DeleteResult.success(id, objectName);
  }

  @Override
  public List<DeleteResult> delete(List<Long> ids, SelectContext selectContext) {
    throw new UnsupportedOperationException();
  }
}
