/*
 * Adds an action to an application by handing the work to a facade built from the action helper
 * and select context. Expected failures come back to the caller as localized error dictionaries
 * instead of exceptions. An unavailable application, a missing privilege and an unknown
 * application each map to their own error code, formatted in the caller's locale. Invalid action
 * or application errors are not turned into data; they are rethrown as a runtime exception.
 */
package com.torneno.object.action.create;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.action.ActionHandler;
import com.torneno.object.action.ActionHelper;
import com.torneno.object.action.ApplicationActionFacade;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.object.selector.SelectContext;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.InvalidActionException;
import com.torneno.suiteapi.applications.InvalidApplicationException;
import com.torneno.suiteapi.applications.UnavailableApplicationException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.util.Locale;

public class ApplicationActionCreateHandler implements ActionHandler {
    @Override
    public Value<?> handle(final AppianObjectSelection selection, final ActionHelper actionHelper, final SelectContext selectContext) {
        ApplicationActionFacade helper = ApplicationActionFacade.build(actionHelper, selectContext);

        final ServiceContext serviceContext = selectContext.getServiceContext();
        // The locale is read before the try block so that every catch branch can format its
        // message in the caller's language.
        final Locale locale = serviceContext.getLocale();

        try {
            return helper.createAction();
        } catch (final UnavailableApplicationException e) {
            return ReturnDictionary.returnError(
                    ErrorCode.APP_DESIGNER_SET_ACTIONS_APPLICATION_UNAVAILABLE.getMessage(new LocaleFormatter(locale)));
        } catch (final PrivilegeException e) {
            return ReturnDictionary
                    .returnError(ErrorCode.APP_DESIGNER_SET_ACTIONS_PERMISSION_DENIED.getMessage(new LocaleFormatter(locale)));
        } catch (final ApplicationNotFoundException e) {
            // The facade's application id is passed as the message argument, so the not-found text
            // names the application that was looked up.
            return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_NOT_FOUND
                    .getMessage(new LocaleFormatter(locale), helper.appId()));
        } catch (final InvalidActionException | InvalidApplicationException e) {
            // These two exceptions are treated as unexpected and propagate as a runtime error
            // rather than becoming an error dictionary.
            throw new AppianObjectRuntimeException("An unexpected error occurred while adding an action to the application", e);
        }
    }
}
