/*
 * Handles the get-test-data action for a selection of exactly one design object, looked up by its
 * UUID and type. An empty selection succeeds with a null value, and more than one object throws.
 * The requested version comes from the optional "version" input and falls back to
 * SecuredTestDataService.CURRENT_VERSION. The data is read through SecuredTestDataService, and
 * privilege or not-found failures are returned as error dictionaries. On success the result is a
 * dictionary with "uuid" and "testData" keys.
 */
package com.torneno.object.test;

import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectActionName;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.AppianObjectListFacade;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.AppianObjectSelectionResult;
import com.torneno.object.action.ActionHandlerWithName;
import com.torneno.object.action.ActionHelper;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.base.Optional;

public class GetTestDataHandler implements ActionHandlerWithName {

  private SecuredTestDataService securedTestDataService;
  private static final String VERSION_KEY = "version";

  public GetTestDataHandler (SecuredTestDataService securedTestDataService) {
    this.securedTestDataService = securedTestDataService;
  }

  @Override
  public Value<?> handle(AppianObjectSelection selection, ActionHelper actionHelper, SelectContext selectContext) {
    // Only UUID and TYPE are selected because testDataForSingleObject reads nothing else from the
    // facade.
    AppianObjectSelectionResult result = selection.getAll(ObjectPropertyName.UUID, ObjectPropertyName.TYPE);
    AppianObjectListFacade listFacade = result.getListFacade();
    // An empty selection counts as success with a null value. The more-than-one case throws before
    // the try block below, so it is not turned into an error dictionary.
    if (listFacade.size() == 0) {
      return ReturnDictionary.returnSuccess(Type.NULL.valueOf(null));
    } else if (listFacade.size() > 1) {
      throw new AppianObjectRuntimeException("Invalid parameter - can only get TestData for one object");
    }
    Optional<Value> optionalVersion = actionHelper.getOptionalValue(VERSION_KEY);
    Integer version;
    // An absent key and a key holding a null value both fall back to CURRENT_VERSION.
    if (optionalVersion.isPresent() && !optionalVersion.get().isNull()) {
      version = optionalVersion.get().intValue();
    } else {
      version = SecuredTestDataService.CURRENT_VERSION;
    }

    try {
      java.util.Optional<TestData> testData = testDataForSingleObject(listFacade.at(0), version);
      return ReturnDictionary.returnSuccess(buildResult(testData));
    } catch (AppianObjectActionException e) {
      // Only the permission and not-found failures mapped in testDataForSingleObject reach here;
      // they become an error dictionary built with selectContext.
      return ReturnDictionary.returnError(selectContext, e);
    }
  }

  /**
   * Both branches give the same dictionary shape. Without test data, "uuid" is a typed null string
   * and "testData" is an empty variant list, so callers can read both keys either way.
   */
  private Value<?> buildResult(java.util.Optional<TestData> testData) {
    Value<String> uuid;
    Value<Variant[]> wrappedTestData;
    if (testData.isPresent()) {
      TestData unwrappedTestData = testData.get();
      uuid = Type.STRING.valueOf(unwrappedTestData.getTestDataId().getObjectUuid());
      wrappedTestData = Type.LIST_OF_VARIANT.valueOf(unwrappedTestData.getTestValuesAsValues());
    } else {
      uuid = Type.STRING.nullValue();
      wrappedTestData = Type.LIST_OF_VARIANT.valueOf(new Variant[] {});
    }
    return DictionaryBuilder.builder()
        .add("uuid", uuid)
        .add("testData", wrappedTestData).buildValue();
  }

  /**
   * Maps the two checked service exceptions to AppianObjectActionException with designer error
   * codes, which handle turns into an error dictionary instead of letting them propagate.
   */
  private java.util.Optional<TestData> testDataForSingleObject(AppianObjectListFacade.AppianObjectFacade appianObjectFacade, Integer version)
      throws AppianObjectActionException {
    Type type = appianObjectFacade.getType();
    String uuid = appianObjectFacade.getUuid();
    try {
      return securedTestDataService.getTestData(
          type.getTypeId(),
          uuid,
          version);
    } catch (InsufficientPrivilegesException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED);
    } catch (ObjectNotFoundException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST);
    }
  }

  @Override
  public ObjectActionName getActionName() {
    return ObjectActionName.GET_TEST_DATA;
  }
}
