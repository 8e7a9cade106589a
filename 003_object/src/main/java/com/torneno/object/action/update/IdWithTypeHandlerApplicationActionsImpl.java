/*
 * Sets the action list of an application from four parallel string arrays: display labels,
 * descriptions, process model UUIDs and action UUIDs, where index i of each array describes one
 * action. For each entry it checks that the process model exists, queues any model not yet in the
 * application for adding, and builds an ApplicationAction. The application then gets the new
 * models and actions and is saved. Permission, not-found and unavailable failures return localized
 * error dictionaries, other failures throw a runtime exception, and success returns a dictionary
 * holding boolean true.
 */
package com.torneno.object.action.update;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.action.ActionHelper;
import com.torneno.object.action.IdWithType;
import com.torneno.object.action.IdWithTypeHandler;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.object.selector.SelectContext;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationAction;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.applications.InvalidActionException;
import com.torneno.suiteapi.applications.InvalidApplicationException;
import com.torneno.suiteapi.applications.InvalidNavigationItemException;
import com.torneno.suiteapi.applications.UnavailableApplicationException;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDesignService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class IdWithTypeHandlerApplicationActionsImpl implements IdWithTypeHandler {
  /**
   * Keys of the four required action parameters; each value is read as a String array.
   */
  private static final String LIST_OF_DISPLAY_LABELS = "displayLabels";
  private static final String LIST_OF_DESCRIPTIONS = "descriptions";
  private static final String LIST_OF_PROCESS_MODEL_UUIDS = "processModelUuids";
  private static final String LIST_OF_ACTION_UUIDS = "actionUuids";

  @Override
  public Value<?> handle(IdWithType idWithType, ActionHelper actionHelper, SelectContext selectContext) {
    Type type = idWithType.getType();
    Long appId = idWithType.getId();

    // Only applications carry these actions, so any other object type is refused before any
    // service call.
    if (!type.equals(Type.APPLICATION)) {
      throw new AppianObjectRuntimeException("Invalid type for setting application actions: " + type.getTypeName());
    }

    final String[] displayLabels = (String[]) actionHelper.getRequiredValue(LIST_OF_DISPLAY_LABELS).getValue();
    final String[] descriptions = (String[]) actionHelper.getRequiredValue(LIST_OF_DESCRIPTIONS).getValue();
    final String[] processModelUuids = (String[]) actionHelper.getRequiredValue(LIST_OF_PROCESS_MODEL_UUIDS).getValue();
    final String[] actionUuids = (String[]) actionHelper.getRequiredValue(LIST_OF_ACTION_UUIDS).getValue();

    // The arrays are matched by index, so their lengths must agree; for example, 3 labels, 3
    // descriptions, 2 model UUIDs and 3 action UUIDs throws.
    if (displayLabels.length != descriptions.length || displayLabels.length != processModelUuids.length
          || displayLabels.length != actionUuids.length ) {
      throw new AppianObjectRuntimeException("The list of display labels, descriptions, process model uuids, and action uuids must share the same length");
    }

    ApplicationService applicationService = selectContext.findServiceMatch(ApplicationService.class);
    ServiceContext serviceContext = selectContext.getServiceContext();
    Locale locale = serviceContext.getLocale();
    // Process model lookups below run under the administrator service context, while the
    // application itself is loaded and saved with the caller's services from selectContext.
    ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
    ProcessDesignService aProcessDesignService = ServiceLocator.getProcessDesignService(adminSc);
    Application app = null;
    try {
      // Load failures return early as error dictionaries, so app is non-null from here on.
      app = applicationService.getApplication(appId);
    } catch (PrivilegeException e) {
      return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_SET_ACTIONS_PERMISSION_DENIED.getMessage(new LocaleFormatter(locale)));
    } catch (ApplicationNotFoundException e) {
      return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_NOT_FOUND.getMessage(new LocaleFormatter(locale), appId));
    }

    final List<ApplicationAction> actions = new LinkedList<>();
    final ApplicationAction existingActionsInApp[] = app.getActions();
    final List<String> existingActionUuids = new LinkedList<>();

    for (int i = 0; i < existingActionsInApp.length; i++) {
      existingActionUuids.add(existingActionsInApp[i].getActionUuid());
    }

    // The application's process model UUIDs, checked for each entry to decide which models must be
    // added.
    final Set<String> processModelUuidsInApp = app.getObjectsByType(com.torneno.ix.Type.PROCESS_MODEL);
    final List<String> processModelUuidsToAdd = new ArrayList<>();

    // update the list of process models in the application to include any new process models (eg: implicitly adding)
    // and also update the set of application actions
    for (int i = 0; i < displayLabels.length; i++) {
      String processModelUuid = processModelUuids[i];
      try {
        // The returned model is unused, since the call only tests existence. An unknown UUID
        // throws InvalidProcessModelException, which skips both the model add and the action for
        // that index: with 3 entries and the second invalid, only 2 actions are set.
        aProcessDesignService.getProcessModelByUuid(processModelUuid);
        if (!processModelUuidsInApp.contains(processModelUuid)) {
          processModelUuidsToAdd.add(processModelUuid);
        }
        // A null or empty action UUID uses the three-argument constructor; any other value is
        // passed on as the action's UUID.
        if (actionUuids[i] == null || actionUuids[i].length() == 0) {
          actions.add(new ApplicationAction(displayLabels[i], processModelUuid, descriptions[i]));
        } else {
          actions.add(new ApplicationAction(displayLabels[i], processModelUuid, descriptions[i], actionUuids[i]));
        }
      } catch (InvalidProcessModelException e) {
        // An invalid process model is implicitly discarded, so no exception needs to be thrown or logged.
      } catch (PrivilegeException e) {
        // A privilege failure on the administrator lookup aborts the whole request before the
        // application is changed or saved.
        throw new AppianObjectRuntimeException("An unexpected error occurred while setting the application actions", e);
      }
    }

    final int numProcessModelUuidsToAdd = processModelUuidsToAdd.size();

    try {
      // addObjectsByType runs only when at least one new model was found, and the array is sized
      // to the list: for example, 2 new UUIDs give a String[2].
      if (numProcessModelUuidsToAdd > 0) {
        app.addObjectsByType(com.torneno.ix.Type.PROCESS_MODEL, processModelUuidsToAdd.toArray(new String[numProcessModelUuidsToAdd]));
      }
      // Actions keep their input order, minus any dropped entries, and are wrapped by
      // Application.ApplicationActions.toApplicationActions.
      app.setApplicationActions(Application.ApplicationActions.toApplicationActions(actions.toArray(new ApplicationAction[actions.size()])));
      // Both changes are stored by this single save, whose failures map to the same localized
      // messages as the load, plus the unavailable-application case.
      applicationService.save(app);
    } catch (UnavailableApplicationException e) {
      return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_SET_ACTIONS_APPLICATION_UNAVAILABLE.getMessage(new LocaleFormatter(locale)));
    } catch (PrivilegeException e) {
      return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_SET_ACTIONS_PERMISSION_DENIED.getMessage(new LocaleFormatter(locale)));
    } catch (ApplicationNotFoundException e) {
      return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_NOT_FOUND.getMessage(new LocaleFormatter(locale), appId));
    } catch (InvalidActionException | InvalidApplicationException | InvalidNavigationItemException e) {
      throw new AppianObjectRuntimeException("An unexpected error occurred while setting the application actions", e);
    }

    // Success returns only a true boolean in the success dictionary, not the saved application.
    return ReturnDictionary.returnSuccess(Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE));
  }
}
