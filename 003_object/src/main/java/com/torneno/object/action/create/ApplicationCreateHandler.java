/*
 * Creates and persists a new application from a dictionary holding a name, a description and a
 * urlStub, then returns it described as a design object. ApplicationBuilder persists the
 * application through the extended application service and returns only the new id. The
 * application is then read back by that id to get its UUID. The UUID is turned into an opaque id
 * through the opaque URL builder, and that id is wrapped in a DesignObject. Failures while reading
 * the application back or building the opaque id become runtime exceptions.
 */
package com.torneno.object.action.create;

import com.torneno.applications.ExtendedApplicationService;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.create.ApplicationBuilder;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.record.ui.ContentUuidWithType;
import com.torneno.record.ui.DesignObjectOpaqueUrlBuilder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.DesignObject;

public class ApplicationCreateHandler implements CreateHandler {
    @Override
    public ObjectSaveResult create(Value<?> value, SelectContext selectContext) throws AppianObjectActionException {
        // The incoming value must wrap a Dictionary; any other payload fails here with a
        // ClassCastException.
        Dictionary valueDict = (Dictionary) value.getValue();
        String name = (String) valueDict.getValue(ObjectPropertyName.NAME.getParameterName()).getValue();
        String description = (String) valueDict.getValue(ObjectPropertyName.DESCRIPTION.getParameterName()).getValue();
        // Unlike name and description, the url stub key is a literal string rather than an
        // ObjectPropertyName parameter name.
        String urlStub = (String) valueDict.getValue("urlStub").getValue();

        ServiceContext sc = selectContext.getServiceContext();
        // The service is looked up by its registered name and cast to the extended interface,
        // which provides the persist and get calls used below.
        ExtendedApplicationService applicationService = (ExtendedApplicationService) ServiceLocator.getService(
                sc,
                "extended-application-service");

        Long appId = ApplicationBuilder.builder().name(name).description(description).urlIdentifier(urlStub)
                .createAndPersistApplication(applicationService);

        Application application;
        try {
            // Persisting yields only the numeric id, so the application is fetched again because
            // the opaque URL below needs its UUID.
            application = applicationService.getApplication(appId);
        } catch (PrivilegeException | ApplicationNotFoundException e) {
            throw new AppianObjectRuntimeException("Could not retrieve application [id=" + appId + "]", e);
        }

        String uuid = application.getUuid();

        DesignObjectOpaqueUrlBuilder opaqueUrlBuilder = selectContext.findServiceMatch(DesignObjectOpaqueUrlBuilder.class);
        // VERSION_CURRENT makes the opaque id point at the current version of the new application.
        ContentUuidWithType contentUuidWithType = new ContentUuidWithType(
                ContentUuidWithType.ContentType.APPLICATION,
                uuid,
                ContentConstants.VERSION_CURRENT);

        String opaqueId;
        try {
            opaqueId = opaqueUrlBuilder.makeContentUuidWithTypeOpaque(contentUuidWithType);
        } catch (Exception e) {
            throw new AppianObjectRuntimeException("Could not make content uuid with type opaque [uuid=" + uuid + "]", e);
        }

        TypeService typeService = selectContext.findServiceMatch(TypeService.class);
        DesignObject designObject = new DesignObject(typeService);
        designObject.setOpaqueId(opaqueId);

        // The result pairs a TypedValue that marks the object kind as APPLICATION with the design
        // object converted into an expression Value.
        return new ObjectSaveResult(new TypedValue(AppianTypeLong.APPLICATION), API.typedValueToValue(designObject.toTypedValue()));
    }

}
