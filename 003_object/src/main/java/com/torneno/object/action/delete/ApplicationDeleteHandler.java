/*
 * Deletes one application through the ApplicationService found in the select context, turning a
 * PrivilegeException into a code 1 result and an ApplicationNotFoundException into a code 2
 * result. The list form throws UnsupportedOperationException.
 */
package com.torneno.object.action.delete;

import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.util.List;

public class ApplicationDeleteHandler implements DeleteHandler {

  @Override
  public DeleteResult delete(Long id, final SelectContext selectContext) {
    final ApplicationService appService = selectContext.findServiceMatch(ApplicationService.class);
    try {
      appService.delete(id);
    } catch (PrivilegeException e) {
      // The privilege branch uses the localized message, while the not-found branch uses the plain
      // message.
      return DeleteResult.insufficientPrivileges(id, e.getLocalizedMessage());
    } catch (ApplicationNotFoundException e) {
      return DeleteResult.objectNotFound(id, e.getMessage());
    }

    return DeleteResult.success(id);
  }

  @Override
  public List<DeleteResult> delete(List<Long> ids, SelectContext selectContext) {
    throw new UnsupportedOperationException();
  }

}
