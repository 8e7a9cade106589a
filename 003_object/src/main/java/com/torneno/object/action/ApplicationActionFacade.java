/*
 * Builds an ApplicationAction from an ActionHelper's parameters and adds it to, or updates it on,
 * one application through ApplicationService. build reads the required appId, displayLabel and
 * processModelUuid and the optional description, and finds the service in the select context.
 * createAction and updateAction then make one service call each and return a success dictionary
 * holding boolean true. Service exceptions are passed to the caller unconverted.
 */
package com.torneno.object.action;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.applications.ActionNotFoundException;
import com.torneno.suiteapi.applications.ApplicationAction;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.applications.InvalidActionException;
import com.torneno.suiteapi.applications.InvalidApplicationException;
import com.torneno.suiteapi.applications.UnavailableApplicationException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.google.common.base.Optional;

/**
 * Class responsible for performing the necessary operations to add or update ApplicationActions on Applications
 * based on the data passed in to the ActionHelper.
 *
 */
public class ApplicationActionFacade {

    /**
     * Set once by the private constructor and never reassigned; all instances come from build.
     */
    private Long appId;
    private ApplicationAction action;
    private ApplicationService applicationService;
    private ActionHelper actionHelper;

    private ApplicationActionFacade(Long appId, ApplicationAction action, ApplicationService applicationService, ActionHelper actionHelper) {
        this.appId = appId;
        this.action = action;
        this.applicationService = applicationService;
        this.actionHelper = actionHelper;
    }

    public static ApplicationActionFacade build(ActionHelper actionHelper, SelectContext selectContext) {
        // appId arrives as an Integer and is widened to Long for the service calls.
        Long appId = ((Integer) actionHelper.getRequiredValue("appId").getValue()).longValue();
        String displayLabel = (String) actionHelper.getRequiredValue("displayLabel").getValue();
        Optional<Value> optionalDescription = actionHelper.getOptionalValue(ObjectPropertyName.DESCRIPTION.getParameterName());
        // An absent description key leaves description null and the action is built without one.
        String description = optionalDescription.isPresent() ? (String) optionalDescription.get().getValue() : null;
        String processModelUuid = (String) actionHelper.getRequiredValue("processModelUuid").getValue();
        ApplicationService applicationService = selectContext.findServiceMatch(ApplicationService.class);
        // Created once here and shared by createAction and updateAction.
        ApplicationAction action = new ApplicationAction(displayLabel, processModelUuid, description);
        return new ApplicationActionFacade(appId, action, applicationService, actionHelper);
    }

    public Long appId() {
        return appId;
    }

    public Value<?> createAction() throws PrivilegeException, InvalidApplicationException, ApplicationNotFoundException,
            UnavailableApplicationException, InvalidActionException {
        applicationService.addAction(appId, action);
        return ReturnDictionary.returnSuccess(Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE));
    }

    public Value<?> updateAction() throws PrivilegeException, InvalidApplicationException, ApplicationNotFoundException,
            UnavailableApplicationException, InvalidActionException, ActionNotFoundException {
        // actionUuid is read only here, so it is required for updates but not for creates; if it
        // is missing, the call throws before the service is reached.
        String actionUuid = (String) actionHelper.getRequiredValue("actionUuid").getValue();
        // Mutates the action held by this facade, so the UUID stays on it for any later call on
        // the same instance.
        action.setActionUuid(actionUuid);
        applicationService.updateAction(appId, action);
        return ReturnDictionary.returnSuccess(Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE));
    }
}
