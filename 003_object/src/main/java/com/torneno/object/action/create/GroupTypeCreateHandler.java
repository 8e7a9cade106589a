/*
 * Creates a group type from a dictionary holding a name and a description, recording the calling
 * user's name as its creator. The group type service assigns the id, which comes back typed as a
 * group type. A duplicate name becomes an error-coded action exception that callers can report to
 * the user. Any other service failure is wrapped in an unchecked runtime exception whose message
 * includes the name.
 */
package com.torneno.object.action.create;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.DuplicateNameException;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidAttributeValueException;
import com.torneno.suiteapi.common.exceptions.InvalidNameException;
import com.torneno.suiteapi.personalization.GroupType;
import com.torneno.suiteapi.personalization.GroupTypeService;
import com.torneno.type.AppianTypeLong;

public class GroupTypeCreateHandler implements CreateHandler {

  @Override
  public ObjectSaveResult create(Value<?> value, SelectContext selectContext) throws AppianObjectActionException {
    Dictionary valueDict = ((Dictionary) value.getValue());
    // Both values are cast straight to String, so a non-text name or description fails here with a
    // ClassCastException.
    String groupTypeName = (String) valueDict.getValue(ObjectPropertyName.NAME.getParameterName()).getValue();
    String groupTypeDescription = (String) valueDict.getValue(ObjectPropertyName.DESCRIPTION.getParameterName())
        .getValue();
    ServiceContext sc = selectContext.getServiceContext();
    GroupType groupType = new GroupType();
    groupType.setGroupTypeName(groupTypeName);
    groupType.setDescription(groupTypeDescription);
    // The creator comes from the service context of the current request, not from the input
    // dictionary.
    groupType.setCreator(sc.getName());
    GroupTypeService gts = selectContext.findServiceMatch(GroupTypeService.class);
    Long groupTypeId = null;
    try {
      // The id stays null only when an exception is thrown, and every catch below rethrows, so a
      // null id never reaches the result.
      groupTypeId = gts.createGroupType(groupType);
    } catch (DuplicateNameException e) {
      // A duplicate name is the one failure mapped to a checked action exception with an error
      // code; every other failure is treated as unexpected.
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_GROUP_TYPE_DUPLICATE_NAME, e);
    } catch (InvalidAttributeValueException | DuplicateUuidException | InvalidNameException e) {
      throw new AppianObjectRuntimeException("The group type " + groupTypeName + " could not be created", e);
    }
    return new ObjectSaveResult(AppianTypeLong.GROUP_TYPE, groupTypeId);
  }
}
