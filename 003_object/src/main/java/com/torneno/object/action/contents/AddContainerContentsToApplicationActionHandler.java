/*
 * Adds everything inside the user's selected containers to one target application, whose id comes
 * from the required "appId" parameter. The selection is read for type, UUID and id, and each row's
 * type picks a GetContentsHandler from a fixed map. That handler returns the container's contents
 * as a GlobalIdMap, and every object type except applications is added to the application. The
 * application is saved once, after all containers are processed. Privilege, not-found and
 * unavailable failures become localized error dictionaries; other failures are thrown as runtime
 * exceptions, and success reports requested, received and added counts.
 */
package com.torneno.object.action.contents;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.GlobalIdMap;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.AppianObjectSelectionResult;
import com.torneno.object.action.ActionHandler;
import com.torneno.object.action.ActionHelper;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.object.exceptions.AppianObjectActionException;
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
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.type.refs.Ref;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AddContainerContentsToApplicationActionHandler implements ActionHandler {

    /**
     * Format template for the lookup failure below; %s receives the Type that has no handler.
     */
    @VisibleForTesting
    protected static final String ACTION_HANDLER_NOT_FOUND =
            "The object could not be created because there is no handler configured for type: %s";

    /**
     * Immutable map from selection type to handler. Folders, knowledge centers and communities
     * share the knowledge handler, while rule folders use the rule handler; shared instances are
     * fine because the map cannot change after it is built.
     */
    @VisibleForTesting
    protected static final Map<Type, GetContentsHandler> getContentsHandlers = ImmutableMap.<Type, GetContentsHandler>builder()
            .put(Type.APPLICATION, new ApplicationGetContentsHandler())
            .put(Type.PROCESS_MODEL_FOLDER, new ProcessModelFolderGetContentsHandler())
            .put(Type.RULE_FOLDER, ContentFolderGetContentsHandler.RULE_HANDLER)
            .put(Type.FOLDER, ContentFolderGetContentsHandler.KNOWLEDGE_HANDLER)
            .put(Type.KNOWLEDGE_CENTER, ContentFolderGetContentsHandler.KNOWLEDGE_HANDLER)
            .put(Type.COMMUNITY, ContentFolderGetContentsHandler.KNOWLEDGE_HANDLER)
            .build();

    @VisibleForTesting
    protected GetContentsHandler getHandler(Type type) {
        // A type missing from the map throws AppianObjectRuntimeException instead of returning
        // null, so callers never need a null check.
        GetContentsHandler handler = getContentsHandlers.get(type);
        if (handler == null) {
            throw new AppianObjectRuntimeException(String.format(ACTION_HANDLER_NOT_FOUND, type));
        }
        return handler;
    }

    @Override
    public Value<?> handle(AppianObjectSelection selection, ActionHelper helper, SelectContext selectContext) {
        // The appId parameter must hold an Integer; it is widened to long when the application is
        // fetched.
        Integer appId = (Integer) helper.getRequiredValue("appId").getValue();
        ServiceContext serviceContext = selectContext.getServiceContext();
        Locale locale = serviceContext.getLocale();
        ApplicationService appService = selectContext.<ApplicationService> findServiceMatch(ApplicationService.class);

        AppianObjectSelectionResult result;
        try {
            // Only type, UUID and id are requested; type picks the handler and id is passed to it.
            result = selection.getSelectionResult(null, ObjectPropertyName.TYPE, ObjectPropertyName.UUID, ObjectPropertyName.ID);
        } catch (AppianRuntimeException e) {
            // Security failures while reading the selection are reported as a privilege error
            if (e.isDelegateInstanceOf(AuthorizationException.class)
                    || e.getCause() instanceof PrivilegeException) {
                return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_ADD_PRIVILEGE.getMessage(new LocaleFormatter(locale)));
            }
            // Runtime failures that are not security related propagate unchanged.
            throw e;
        }

        Object[] actualSelections = result.getResultPage().getResults();
        // The number of selected references is reported as numExpected, while the number of result
        // rows above is reported as numReceived.
        Set<Ref<?, ?>> originalSelections = result.getSelectedReferences();
        // Running total of UUIDs handed to the application, across every container and object
        // type.
        Integer numAddedIds = 0;

        // An empty selection is not an error; the result then reports numReceived: 0
        if (actualSelections.length != 0) {
            Application app = null;
            try {
                // The application is fetched once and shared by every container; all adds
                // accumulate on this object and persist only through the save below. An empty
                // selection never reaches this fetch, so appId is not checked in that case.
                app = appService.getApplication(appId.longValue());
            } catch (PrivilegeException e) {
                return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_ADD_PRIVILEGE.getMessage(new LocaleFormatter(locale)));
            } catch (ApplicationNotFoundException e) {
                return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_NOT_FOUND.getMessage(new LocaleFormatter(locale), appId));
            }
            for (Object o : actualSelections) { // Loop through each container the user selected
                Dictionary d = (Dictionary) o;
                // The type is read from the Variant stored under the TYPE parameter name; a type
                // without a handler throws from getHandler.
                Type type = (Type) ((Variant) d.get(ObjectPropertyName.TYPE.getParameterName())).getValue();
                GetContentsHandler getContentsHandler = this.getHandler(type);
                GlobalIdMap globalIdMap = null;
                try {
                    // The id Variant is rewrapped as a VARIANT value for the handler. A handler
                    // error returns a localized error before save runs, so adds from earlier
                    // containers are not persisted.
                    globalIdMap = getContentsHandler.getContentsAsGlobalIdMap(Type.VARIANT.valueOf((Variant) d.getValue(ObjectPropertyName.ID.getParameterName())), selectContext);
                } catch (AppianObjectActionException e) {
                    String localizedErrorMessage = e.getLocalizedMessage(locale);
                    return ReturnDictionary.returnError(localizedErrorMessage);
                }

                for (com.torneno.ix.Type ixType : com.torneno.ix.Type.ALL_TYPES) {
                    // Without this skip, an application selected as a container would have any
                    // applications among its associated objects added to the target application.
                    if (ixType == com.torneno.ix.Type.APPLICATION) { // Can't put Applications inside Applications
                        continue;
                    }
                    // The UUIDs of one object type are passed as an Object array; types with no
                    // entries skip the add call.
                    Object[] uuids = globalIdMap.get(ixType).toArray();
                    if (uuids.length != 0) {
                        try {
                            app.addObjectsByType(ixType, uuids);
                        } catch (InvalidApplicationException e) {
                            throw new AppianObjectRuntimeException("There was an error adding an object to application " + appId, e);
                        }
                    }
                    // The count grows by the number of UUIDs offered for each type, whether zero
                    // or more. For example, a folder whose map holds 3 CONTENT UUIDs adds 3. A
                    // UUID reached through two containers is counted each time.
                    numAddedIds += uuids.length;
                }
            }
            // Save the application with all the added objects
            try {
                appService.save(app);
            } catch (PrivilegeException e) {
                return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_ADD_PRIVILEGE.getMessage(new LocaleFormatter(locale)));
            } catch (UnavailableApplicationException e) {
                return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_ADD_UNAVAILABLE.getMessage(new LocaleFormatter(locale)));
            } catch (InvalidApplicationException | ApplicationNotFoundException | InvalidActionException | InvalidNavigationItemException e) {
                // Save failures other than privilege or unavailability are treated as unexpected
                // and wrapped with the application id.
                throw new AppianObjectRuntimeException("There was an error adding an object to application " + appId, e);
            }
        }
        // Keys and values are paired by position.
        Dictionary dictionary = new Dictionary(
                new String[] { "numExpected", "numReceived", "numAddedObjects" },
                new Value[] { Type.INTEGER.valueOf(originalSelections.size()), Type.INTEGER.valueOf(actualSelections.length), Type.INTEGER.valueOf(numAddedIds) });
        return ReturnDictionary.returnSuccess(Type.DICTIONARY.valueOf(dictionary));
    }
}
