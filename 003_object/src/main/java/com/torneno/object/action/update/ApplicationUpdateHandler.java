/*
 * Applies a partial update to an application. It loads the application by id, overwrites only the
 * name, description and published flag present in the parameter dictionary, then saves it.
 * Permission and not-found failures from either the load or the save become
 * AppianObjectActionException with an error code the caller can localize. Bad input and other save
 * failures are raised as runtime exceptions. On success it returns the id as an application-typed
 * value.
 */
package com.torneno.object.action.update;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.applications.InvalidActionException;
import com.torneno.suiteapi.applications.InvalidApplicationException;
import com.torneno.suiteapi.applications.InvalidNavigationItemException;
import com.torneno.suiteapi.applications.UnavailableApplicationException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

public class ApplicationUpdateHandler implements UpdateHandler {

  @Override
  public Value<?> update(Long id, Dictionary parameters, SelectContext selectContext)
      throws AppianObjectActionException {
    ApplicationService service = selectContext.findServiceMatch(ApplicationService.class);

    Application application;
    try {
      application = service.getApplication(id);
    } catch (PrivilegeException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_UPDATE_APPLICATION_PERMISSION_DENIED, e);
    } catch (ApplicationNotFoundException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST, e, id);
    }

    // A key missing from the dictionary gives null and leaves that property unchanged; present
    // values are cast to Variant.
    Variant nameVariant = (Variant) parameters.get(ObjectPropertyName.NAME.getParameterName());
    Variant descriptionVariant = (Variant) parameters.get(ObjectPropertyName.DESCRIPTION.getParameterName());
    Variant publishedVariant = (Variant) parameters.get(ObjectPropertyName.PUBLISHED.getParameterName());

    if (nameVariant != null) {
      // A present but null name is rejected, whereas a null description value is passed through to
      // setDescription.
      if (nameVariant.isNull()) {
        throw new AppianObjectRuntimeException("Application name can't be blank");
      }
      application.setName((String) nameVariant.getValue());
    }
    if (descriptionVariant != null) {
      application.setDescription((String) descriptionVariant.getValue());
    }
    if (publishedVariant != null) {
      // The published value must be boolean-typed; any other type, for example text, is refused
      // rather than converted.
      if (!Type.BOOLEAN.equals(publishedVariant.getType())) {
        throw new AppianObjectRuntimeException("Application published state must be a boolean");
      }
      application.setPublished(publishedVariant.booleanValue());
    }

    // Save can report the same permission and not-found conditions as the load, so they map to the
    // same error codes.
    try {
      service.save(application);
    } catch (PrivilegeException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_UPDATE_APPLICATION_PERMISSION_DENIED, e);
    } catch (ApplicationNotFoundException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST, e, id);
    } catch (InvalidApplicationException | UnavailableApplicationException |
             InvalidNavigationItemException | InvalidActionException e) {
      throw new AppianObjectRuntimeException("An unexpected error occurred while updating an application", e);
    }

    // The result is the id narrowed with intValue and typed as an application; for example, 42L
    // gives application 42.
    return Type.APPLICATION.valueOf(id.intValue());
  }
}
