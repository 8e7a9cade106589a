/*
 * Creates a process model folder from a dictionary that carries a name, a description and a
 * parent. It validates the name, builds a ProcessModelFolder and passes it to the
 * ProcessDesignService found through the select context. Checked failures from the service become
 * action exceptions with designer error codes, and the saved folder's id is returned as the save
 * result.
 */
package com.torneno.object.action.create;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModelFolder;
import com.torneno.type.AppianTypeLong;

public class ProcessModelFolderCreateHandler implements CreateHandler {

  @Override
  public ObjectSaveResult create(Value<?> value, SelectContext selectContext) throws AppianObjectActionException {
    Dictionary valueDict = (Dictionary)value.getValue();

    String name = (String)valueDict.getValue(ObjectPropertyName.NAME.getParameterName()).getValue();
    String description = (String)valueDict.getValue(ObjectPropertyName.DESCRIPTION.getParameterName()).getValue();
    Integer parentId = valueDict.getValue(ObjectPropertyName.PARENT.getParameterName()).intValue();

    if (name == null || name.length() == 0)
      throw new IllegalArgumentException("name cannot be null or empty");

    ProcessModelFolder folder = new ProcessModelFolder();
    folder.setName(name);
    folder.setDescription(description);
    if (parentId != null) {
      folder.setParentFolderId(parentId.longValue());
    }

    ProcessDesignService processDesignService = selectContext.findServiceMatch(ProcessDesignService.class);
    try {
      folder = processDesignService.createFolder(folder);
    } catch (PrivilegeException e1) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_FOLDER_MODIFY_PERMISSION_DENIED, e1);
    } catch (IllegalArgumentException e2) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_FOLDER_NOT_FOUND, e2);
    } catch (InvalidUserException e3) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED, e3);
    } catch (DuplicateUuidException e4) {
      // A duplicate UUID becomes an unchecked runtime exception rather than an action exception,
      // so it is not reported under a designer error code.
      throw new AppianObjectRuntimeException("An unexpected error occurred while creating the process model folder", e4);
    }

    return new ObjectSaveResult(AppianTypeLong.PROCESS_MODEL_FOLDER, folder.getId());
  }
}
