/*
 * Publishes the application: it adds or updates its single process action from a process model
 * whose UUID is in the context's object map, registers the collaborator group (and the
 * administrator group for designer-created apps) as application objects, sets a role map where
 * administrators administer and collaborators view, and marks the application published. invoke
 * keeps the prior context, action, role map and process model in fields so revert can restore
 * them, so both must run on the same instance. The application is not saved here; the returned
 * context sets applicationPersistNeeded so a later step stores it.
 */
package com.torneno.object.quickapps.operations.shared;

import com.torneno.ix.Type;
import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.security.user.Group;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationAction;
import com.torneno.suiteapi.applications.ApplicationRoleMap;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.process.ProcessModel;
import com.google.common.base.Preconditions;

public class FinalizeApplicationOperation implements Operation {
  /**
   * Key in the context's object map under which the UUID of the process model used for the
   * application's action is stored.
   */
  public static final String ACTIONABLE_PROCESS_FILE_NAME = "0002dc13-01f4-8000-9b0c-014d98014d98";

  /**
   * Set only when an existing action is updated; revert copies its values back onto the action.
   */
  private ApplicationAction previousAction = null;
  private OperationContext previousContext = null;
  private ApplicationRoleMap previousRoleMap = null;
  /**
   * Non-null once invoke has loaded the model; revert uses this as the sign that the action step
   * was reached.
   */
  private ProcessModel processModel = null;
  private final QuickAppServices services;

  public FinalizeApplicationOperation(final QuickAppServices services) {
    this.services = services;
  }

  @Override
  public String getName() {
    return "finalize application operation";
  }

  @Override
  public OperationContext invoke(final OperationContext operationContext) throws Exception {
    QuickApp quickApp = operationContext.getQuickApp();
    Preconditions.checkState(quickApp != null, "Quickapp is required to update a description");
    Application application = operationContext.getApplication();
    Preconditions.checkState(application != null, "Application is required to secure an application");
    Group collabGroup = quickApp.getCollabGroup();
    Preconditions.checkState(collabGroup != null, "Quick app must have a collab group to secure the app");
    Long groupId = operationContext.getCollaboratorsGroupId();
    Preconditions.checkState(groupId != null, "Quick app must have a K group ID to secure the app");
    // Saved before any change so revert can return this exact context, discarding what later
    // operations added to it.
    previousContext = operationContext;

    ApplicationService applicationService = services.getApplicationService();

    // generate actions
    String processModelUUID = (String) operationContext.getObjectMap().get(ACTIONABLE_PROCESS_FILE_NAME);
    processModel = services.getProcessDesignService().getProcessModelByUuid(processModelUUID);

    // In a create context a new action is appended; otherwise the application must already have
    // exactly one action, which is overwritten with the model's localized name, UUID and
    // description.
    if (operationContext.isCreateContext()) {
      application.addAction(
          processModel.getName().get(services.getLocale()),
          processModelUUID,
          processModel.getDescription().get(services.getLocale()));
    } else {
      ApplicationAction action = getApplicationAction(application);
      // The clone keeps the old label, UUID and description, because the setters below change the
      // live action in place.
      previousAction = action.clone();
      action.setDisplayLabel(processModel.getName().get(services.getLocale()));
      action.setProcessModelUuid(processModelUUID);
      action.setDescription(processModel.getDescription().get(services.getLocale()));
    }

    // add the collaboration group to the application's objects
    application.addObjectsByType(Type.GROUP, new String[] {collabGroup.getUuid()});
    // add the admin group too if it was created from designer
    if (operationContext.wasCreatedInDesigner()) {
      application.addObjectsByType(Type.GROUP, new String[] {operationContext.getAdministratorsGroupUuid()});
    }

    // collaboration group is added as a viewer
    ApplicationRoleMap applicationRoleMap = new ApplicationRoleMap();
    applicationRoleMap.setAdministratorGroups(new Long[] {operationContext.getAdministratorsGroupId()});
    applicationRoleMap.setViewerGroups(new Long[] {groupId});
    // The current role map is read before it is replaced so revert can put it back.
    previousRoleMap = applicationService.getRoleMap(application.getId());
    applicationService.setRoleMap(application.getId(), applicationRoleMap);

    application.setPublished(true);

    return OperationContext.builder(operationContext).application(application).applicationPersistNeeded(true).build();
  }

  private ApplicationAction getApplicationAction(final Application application) {
    ApplicationAction[] actions = application.getActions();
    // Throws IllegalStateException when the actions are null, empty or more than one.
    Preconditions.checkState(actions != null && actions.length == 1, "There must be only one action for the application");
    return actions[0];
  }

  @Override
  public OperationContext revert(final OperationContext operationContext) throws Exception {
    QuickApp quickApp = operationContext.getQuickApp();
    Preconditions.checkState(quickApp != null, "Quickapp is required to update a description");
    Application application = operationContext.getApplication();
    Preconditions.checkState(application != null, "Application is required to secure an application");
    ApplicationService applicationService = services.getApplicationService();

    // the application is unpublished
    application.setPublished(false);
    // the old securities are set
    if (previousRoleMap != null) {
      // Restored only if invoke got as far as reading the old role map.
      applicationService.setRoleMap(application.getId(), previousRoleMap);
    }
    // remove the security group
    Group collabGroup = quickApp.getCollabGroup();
    if (collabGroup != null) {
      application.removeObjectsByType(Type.GROUP, new String[] {collabGroup.getUuid()});
    }
    // remove the added action or restore the previous one
    if (processModel != null) {
      // In a create context the action invoke appended is taken to be the last one and removed by
      // index; otherwise the saved label, process model UUID and description are copied back onto
      // the single action.
      if (operationContext.isCreateContext()) {
        ApplicationAction[] actions = application.getActions();
        if (actions != null && actions.length > 0) {
          application.removeAction(actions.length - 1);
        }
      } else {
        if (previousAction != null) {
          ApplicationAction action = getApplicationAction(application);
          action.setDescription(previousAction.getDescription());
          action.setProcessModelUuid(previousAction.getProcessModelUuid());
          action.setDisplayLabel(previousAction.getDisplayLabel());
        }
      }
    }

    // Returns the context captured at the start of invoke rather than the one passed in.
    return previousContext;
  }
}
