/*
 * Updates a single action inside an application by delegating to an ApplicationActionFacade built
 * from the action helper and select context. Expected failures from the facade become error
 * dictionaries, localized in the caller's locale, so the expression caller gets a result instead
 * of an exception. Only invalid-action and invalid-application failures escape, wrapped as a
 * runtime exception.
 */
package com.torneno.object.action.update;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.action.ActionHandler;
import com.torneno.object.action.ActionHelper;
import com.torneno.object.action.ApplicationActionFacade;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.object.selector.SelectContext;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.applications.ActionNotFoundException;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.InvalidActionException;
import com.torneno.suiteapi.applications.InvalidApplicationException;
import com.torneno.suiteapi.applications.UnavailableApplicationException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.util.Locale;

/**
 * Implements functionality for updating a single ApplicationAction inside an Application.
 */
public class ApplicationActionUpdateHandler implements ActionHandler {


  @Override
  public Value<?> handle(final AppianObjectSelection selection, final ActionHelper actionHelper, final SelectContext selectContext) {
    // get values
    ApplicationActionFacade helper = ApplicationActionFacade.build(actionHelper, selectContext);
    // The locale comes from the caller's service context and is used only to localize the error
    // messages below.
    ServiceContext serviceContext = selectContext.getServiceContext();
    Locale locale = serviceContext.getLocale();
    try {
      // On success the facade's result is returned as is, without being wrapped in a success
      // dictionary.
      return helper.updateAction();
    } catch (UnavailableApplicationException e) {
      return ReturnDictionary.returnError(
          ErrorCode.APP_DESIGNER_SET_ACTIONS_APPLICATION_UNAVAILABLE.getMessage(new LocaleFormatter(locale)));
    } catch (PrivilegeException e) {
      return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_SET_ACTIONS_PERMISSION_DENIED.getMessage(new LocaleFormatter(locale)));
    } catch (ApplicationNotFoundException e) {
      // Unlike the other messages, this one gets the application id from the facade as a format
      // argument.
      return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_NOT_FOUND.getMessage(new LocaleFormatter(locale), helper.appId()));
    } catch (ActionNotFoundException e) {
      return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST.getMessage(new LocaleFormatter(locale)));
    } catch (InvalidActionException | InvalidApplicationException e) {
      // These two are treated as unexpected, so they propagate as a runtime exception instead of
      // an error dictionary.
      throw new AppianObjectRuntimeException("An unexpected error occurred while updating the action in the application", e);
    }
  }
}
