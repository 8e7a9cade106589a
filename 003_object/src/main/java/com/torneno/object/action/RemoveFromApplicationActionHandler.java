/*
 * Removes each selected object, other than applications, from the application given by the "appId"
 * parameter and returns the ids that were removed and those that failed. The selection is read
 * first, then the application is loaded, then each object is removed on its own. The application
 * is saved once at the end, and only if something was removed. Privilege, not-found and
 * unavailable failures become localized error dictionaries through ReturnDictionary.
 * Invalid-application errors are rethrown as AppianObjectRuntimeException. An
 * InvalidOperationException on one object only marks that object as failed and does not stop the
 * loop.
 */
package com.torneno.object.action;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.TypeIxTypeResolver;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.selector.SelectContext;
import com.torneno.security.authz.AuthorizationException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.applications.InvalidActionException;
import com.torneno.suiteapi.applications.InvalidApplicationException;
import com.torneno.suiteapi.applications.InvalidNavigationItemException;
import com.torneno.suiteapi.applications.UnavailableApplicationException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidOperationException;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

public class RemoveFromApplicationActionHandler implements ActionHandler {

  @Override
  public Value<?> handle(AppianObjectSelection selection, ActionHelper helper, SelectContext selectContext) {
    Integer appId = (Integer) helper.getRequiredValue("appId").getValue();
    ServiceContext serviceContext = selectContext.getServiceContext();
    Locale locale = serviceContext.getLocale();
    Object[] selectionDictionaries;
    try {
      // Reading these properties can itself require privileges. An authorization delegate or a
      // PrivilegeException cause returns the remove-privilege error, and any other runtime error
      // propagates.
      selectionDictionaries = selection.getDictionaries(null, ObjectPropertyName.TYPE, ObjectPropertyName.UUID, ObjectPropertyName.ID).getResults();
    } catch (AppianRuntimeException e) {
      if (e.isDelegateInstanceOf(AuthorizationException.class) || e.getCause() instanceof PrivilegeException) {
        return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_REMOVE_PRIVILEGE.getMessage(new LocaleFormatter(locale)));
      }
      throw e;
    }
    ApplicationService appService = selectContext.findServiceMatch(ApplicationService.class);
    Application app = null;
    try {
      // Every path that leaves app unassigned has already returned, so the loop below always has
      // an app reference.
      app = appService.getApplication(appId.longValue());
    } catch (PrivilegeException e) {
      return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_REMOVE_PRIVILEGE.getMessage(new LocaleFormatter(locale)));
    } catch (ApplicationNotFoundException e) {
      return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_NOT_FOUND.getMessage(new LocaleFormatter(locale), appId));
    }
    List<Variant> removedIds = Lists.newArrayList();
    List<Variant> failedIds = Lists.newArrayList();
    for (Object o : selectionDictionaries) {
      Dictionary d = (Dictionary) o;
      Type type = (Type) ((Variant) d.get(ObjectPropertyName.TYPE.getParameterName())).getValue();
      com.torneno.ix.Type ixType = TypeIxTypeResolver.getIxType(type.getTypeId());
      // The object's type is mapped to an ix type. Applications are skipped silently and appear in
      // neither result list.
      if (ixType != com.torneno.ix.Type.APPLICATION) {
        String uuid = (String) ((Variant) d.get(ObjectPropertyName.UUID.getParameterName())).getValue();
        Variant id = (Variant) d.get(ObjectPropertyName.ID.getParameterName());
        try {
          // Datatypes are removed by the value DatatypeUtils.valueOf gives for the UUID, and every
          // other type by the UUID string. Each object is removed with its own call, so one
          // failure does not block the others.
          app.removeObjectsByType(ixType, new Object[] { ixType == com.torneno.ix.Type.DATATYPE ? DatatypeUtils.valueOf(uuid) : uuid });
          removedIds.add(id);
        } catch (InvalidApplicationException e) {
          throw new AppianObjectRuntimeException("There was an error removing an object from application " + appId, e);
        } catch (InvalidOperationException e) {
          // The failed id is the Variant read from the selection, the same form used for removed
          // ids.
          failedIds.add(id);
        }
      }
    }
    // If every object failed or was an application, the save is skipped and success is still
    // returned. For example, a selection with one application and one object that fails gives
    // removedIds [] and failedIds [that object's id].
    if (removedIds.size() > 0) {
      try {
        appService.save(app);
      } catch (PrivilegeException e) {
        return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_REMOVE_PRIVILEGE.getMessage(new LocaleFormatter(locale)));
      } catch (UnavailableApplicationException e) {
        return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_REMOVE_UNAVAILABLE.getMessage(new LocaleFormatter(locale)));
      } catch (ApplicationNotFoundException e) {
        return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_NOT_FOUND.getMessage(new LocaleFormatter(locale), appId));
      } catch (InvalidApplicationException | InvalidActionException | InvalidNavigationItemException e) {
        throw new AppianObjectRuntimeException("There was an error adding an object to application " + appId, e);
      }
    }

    // The payload is wrapped by returnSuccess, so callers see {success, value: {removedIds,
    // failedIds}, error}.
    Dictionary dictionary = new Dictionary(new String[] { "removedIds", "failedIds" }, new Value[] {
        Type.LIST_OF_VARIANT.valueOf(removedIds.toArray(new Variant[removedIds.size()])),
        Type.LIST_OF_VARIANT.valueOf(failedIds.toArray(new Variant[failedIds.size()])) });
    return ReturnDictionary.returnSuccess(Type.DICTIONARY.valueOf(dictionary));
  }
}
