/*
 * Sets the associated applications of one application to the UUIDs passed under
 * "associatedApplications", saves the application, and returns its id as an application value. The
 * target application comes from the first entry of the selection, and any further entries are
 * ignored. Failures while reading the selection, loading the application or saving it are mapped
 * to localized error dictionaries when they are privilege, not-found or unavailable errors.
 * Invalid-application errors are rethrown as AppianObjectRuntimeException. An absent or null
 * parameter results in an empty array being set.
 */
package com.torneno.object.action;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.selector.SelectContext;
import com.torneno.security.authz.AuthorizationException;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.applications.InvalidActionException;
import com.torneno.suiteapi.applications.InvalidApplicationException;
import com.torneno.suiteapi.applications.InvalidNavigationItemException;
import com.torneno.suiteapi.applications.UnavailableApplicationException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.google.common.base.Optional;

import java.util.Locale;

public class SetAssociatedApplicationsActionHandler implements ActionHandler {

  /**
   * Key of the optional helper parameter that holds the UUID array.
   */
  protected static final String ASSOCIATED_APPLICATIONS = "associatedApplications";

  @Override
  public Value<?> handle(AppianObjectSelection selection, ActionHelper helper, SelectContext selectContext) {
    Locale locale = selectContext.getServiceContext().getLocale();

    Object[] selectionDictionaries;
    try {
      // Only UUID and ID are read. An authorization delegate or a PrivilegeException cause becomes
      // the privilege error, and other runtime errors propagate.
      selectionDictionaries = selection.getDictionaries(null, ObjectPropertyName.UUID, ObjectPropertyName.ID).getResults();
    } catch (AppianRuntimeException e) {
      if (e.isDelegateInstanceOf(AuthorizationException.class) || e.getCause() instanceof PrivilegeException) {
        return ReturnDictionary
            .returnError(ErrorCode.APP_DESIGNER_ADD_ASSOCIATED_APPLICATIONS_PRIVILEGE.getMessage(new LocaleFormatter(locale)));
      }
      throw e;
    }

    // An empty selection has no target application, so the missing-identifier error is returned
    // before any service is looked up.
    if (selectionDictionaries.length == 0) {
      return ReturnDictionary
          .returnError(ErrorCode.APP_DESIGNER_MISSING_IDENTIFIER_APPLICATION_NOT_FOUND.getMessage(new LocaleFormatter(locale)));
    }

    Dictionary d = (Dictionary) selectionDictionaries[0];
    // The ID entry is a Variant that wraps another Variant, so it is unwrapped twice before the
    // Integer cast.
    Integer appId = (Integer) ((Variant) ((Variant) d.get(ObjectPropertyName.ID.getParameterName())).getValue()).getValue();
    ApplicationService appService = selectContext.findServiceMatch(ApplicationService.class);
    Application app;
    try {
      app = appService.getApplication(appId.longValue());
    } catch (PrivilegeException e) {
      return ReturnDictionary
          .returnError(ErrorCode.APP_DESIGNER_ADD_ASSOCIATED_APPLICATIONS_PRIVILEGE.getMessage(new LocaleFormatter(locale)));
    } catch (ApplicationNotFoundException e) {
      return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_NOT_FOUND.getMessage(new LocaleFormatter(locale), appId));
    }
    Optional<Value> optional = helper.getOptionalValue(ASSOCIATED_APPLICATIONS);
    // An absent parameter gives an empty array here. A present parameter whose value is null is
    // turned into an empty array on the next line.
    String[] associatedAppUuids = optional.isPresent() ? (String[]) optional.get().getValue() : new String[0];
    associatedAppUuids = (associatedAppUuids == null) ? new String[0] : associatedAppUuids;
    // The array is passed whole on every call, including an empty one, before the save below.
    app.getAssociatedApplications().setApplications(associatedAppUuids);

    try {
      appService.save(app);
    } catch (PrivilegeException e) {
      return ReturnDictionary
          .returnError(ErrorCode.APP_DESIGNER_ADD_ASSOCIATED_APPLICATIONS_PRIVILEGE.getMessage(new LocaleFormatter(locale)));
    } catch (UnavailableApplicationException e) {
      return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_ADD_ASSOCIATED_APPLICATIONS_UNAVAILABLE.getMessage(new LocaleFormatter(locale)));
    } catch (ApplicationNotFoundException e) {
      return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_NOT_FOUND.getMessage(new LocaleFormatter(locale), appId));
    } catch (InvalidApplicationException | InvalidActionException | InvalidNavigationItemException e) {
      throw new AppianObjectRuntimeException("There was an error adding associated applications to application " + appId, e);
    }

    // Success returns the application's id typed as an application, not the list of UUIDs that was
    // set.
    return ReturnDictionary.returnSuccess(Type.APPLICATION.valueOf(appId));
  }

}
