/*
 * Gets an application's associated objects as a GlobalIdMap, so that one application's contents
 * can be added to another application. The incoming value must wrap a Variant holding the
 * application id. Privilege and not-found failures become an AppianObjectActionException carrying
 * the matching error code, which the caller turns into a localized error.
 */
package com.torneno.object.action.contents;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;
import com.torneno.ix.GlobalIdMap;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

public class ApplicationGetContentsHandler implements GetContentsHandler {
    @Override
    public GlobalIdMap getContentsAsGlobalIdMap(Value<?> value, SelectContext selectContext) throws AppianObjectActionException {
        // The value's payload must be a Variant; any other payload fails this cast.
        Variant appId = (Variant) value.getValue();
        ApplicationService appService = selectContext.<ApplicationService>findServiceMatch(ApplicationService.class);
        Application app;
        try {
            app = appService.getApplication(appId.longValue());
        } catch (PrivilegeException e) {
            throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_APPLICATION_ADD_PRIVILEGE, e);
        } catch (ApplicationNotFoundException e) {
            throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_APPLICATION_NOT_FOUND, e);
        }
        // Only the associated objects are returned; unlike the folder handlers, no UUID for the
        // container itself is added.
        GlobalIdMap globalIdMap = app.getAssociatedObjects().getGlobalIdMap();   
        return globalIdMap;
    }
}
