/*
 * Deactivates data types through a TypeService, either one id or a batch in a single call.
 * IdsWithTypesHandlerDeleteImpl uses the batch form for every datatype id that has no
 * ObjectDeleteSupport. The caller's security context decides which TypeService is used. A
 * PrivilegeException is the only failure turned into results; other exceptions propagate.
 */
package com.torneno.object.action.delete;

import com.torneno.object.selector.SelectContext;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.type.TypeService;
import com.google.common.collect.Lists;

import java.util.List;

public class DatatypeDeleteHandler implements DeleteHandler {

  @Override
  public DeleteResult delete(Long id, SelectContext selectContext) {
    // Designers who are not system administrators delete through an
    // administrator service context.
    TypeService ts = isNonSysAdminDesigner(selectContext) ? getAdminTypeService() : selectContext.findServiceMatch(TypeService.class);
    try {
      // Deleting a datatype here means deactivating it, passed as a one-element array.
      ts.deactivateTypes(new Long[] {id});
    } catch (PrivilegeException e) {
      return DeleteResult.insufficientPrivileges(id, e.getLocalizedMessage());
    }

    return DeleteResult.success(id);
  }

  /**
   * Deactivates types and returns a result for each id.
   */
  @Override
  public List<DeleteResult> delete(List<Long> ids, SelectContext selectContext) {
    // Designers who are not system administrators delete through an
    // administrator service context.
    TypeService ts = isNonSysAdminDesigner(selectContext) ?
        getAdminTypeService() : selectContext.findServiceMatch(TypeService.class);
    int numIds = ids.size();
    List<DeleteResult> resultList = Lists.newArrayListWithCapacity(numIds);
    try {
      // All ids go into one deactivateTypes call, so the outcome is all-or-nothing: either every
      // id gets a success, or on PrivilegeException every id gets code 1 with the same message.
      // Results stay in input order, one per id.
      ts.deactivateTypes(ids.toArray(new Long[numIds]));
      for (Long id : ids) {
        resultList.add(DeleteResult.success(id));
      }
    } catch (PrivilegeException e) {
      String errorMessage = e.getLocalizedMessage();
      for (Long id : ids) {
        resultList.add(DeleteResult.insufficientPrivileges(id, errorMessage));
      }
    }
    return resultList;
  }

  private TypeService getAdminTypeService() {
    ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
    return ServiceLocator.getTypeService(adminSc);
  }

  private boolean isNonSysAdminDesigner(SelectContext selectContext) {
    SecurityContextProvider scp = selectContext.findServiceMatch(SecurityContextProvider.class);
    SecurityContext sc = scp.get();
    // True only for a non-sysadmin whose groups include the designers role group; sysadmins and
    // other users keep the context's own TypeService.
    return !sc.isSysAdmin() && sc.getMemberGroupUuids().contains("SYSTEM_GROUP_ROLE_DESIGNERS");
  }
}
