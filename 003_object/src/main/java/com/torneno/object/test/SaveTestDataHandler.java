/*
 * Implements the save-test-data object action. handle checks that the selection holds exactly one
 * object, reads an optional version and a required test data value from the action parameters, and
 * hands them to runSave. runSave splits the test data into one typed value per test case. It
 * passes those values, with the object's type id and uuid, to the SecuredTestDataService given at
 * construction. Permission and missing-object failures come back as action exceptions, which
 * handle turns into an error dictionary; on success the unchanged input value is returned.
 */
package com.torneno.object.test;

import com.torneno.core.API;
import com.torneno.core.data.Record;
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
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

public class SaveTestDataHandler implements ActionHandlerWithName {
  /**
   * Parameter key holding the test cases; handle reads it with getRequiredValue.
   */
  private static final String TEST_DATA_PARAMETER_NAME = "testData";
  /**
   * Optional parameter key; when it is absent or null, the service's CURRENT_VERSION is used.
   */
  private static final String VERSION_KEY = "version";

  private final SecuredTestDataService securedTestDataService;

  public SaveTestDataHandler(SecuredTestDataService securedTestDataService) {
    this.securedTestDataService = securedTestDataService;
  }

  @Override
  public Value<?> handle(AppianObjectSelection selection, ActionHelper actionHelper,
      SelectContext selectContext) {

    // Only UUID and TYPE are requested, since runSave needs just the object's uuid and type id.
    AppianObjectSelectionResult objectSelectionResult =
        selection.getAll(ObjectPropertyName.UUID, ObjectPropertyName.TYPE);

    AppianObjectListFacade listFacade = objectSelectionResult.getListFacade();
    if (listFacade.size() != 1) {
      // Each call must select exactly one object.
      throw new AppianObjectRuntimeException(
          "Invalid selection, can save TestData for exactly one object");
    }

    // The version falls back to CURRENT_VERSION both when the key is missing and when it is
    // present but holds a null value.
    Optional<Value> optionalVersion = actionHelper.getOptionalValue(VERSION_KEY);
    Integer version;
    if (optionalVersion.isPresent() && !optionalVersion.get().isNull()) {
      version = optionalVersion.get().intValue();
    } else {
      version = SecuredTestDataService.CURRENT_VERSION;
    }

    Value<?> testDataValue = actionHelper.getRequiredValue(TEST_DATA_PARAMETER_NAME);

    try {
      // Index 0 is the only entry, as the size check above guarantees.
      Value<?> result = runSave(listFacade.at(0), version, testDataValue);

      return ReturnDictionary.returnSuccess(result);
    } catch (AppianObjectActionException e) {
      // Only AppianObjectActionException is caught. The runtime exception from a bad selection, or
      // from an unregistered type in the service, propagates to the caller.
      return ReturnDictionary.returnError(selectContext, e);
    }
  }

  private Value<?> runSave(AppianObjectListFacade.AppianObjectFacade appianObjectFacade,
      Integer version, Value<?> testDataValue) throws AppianObjectActionException {

    List<TypedValue> testCaseTvs = null;

    Object testCases = testDataValue.getRuntimeValue().getValue();

    // If the test values coming in are a Record[], convert each row into a Value of the
    // record's type so that every row is saved as its own test case.
    if (testCases instanceof Record[]) {
      Record[] testCaseRecords = (Record[]) testCases;
      int numTestCases = testCaseRecords.length;
      // An empty Record[] skips this block and leaves testCaseTvs null, so it is saved below as
      // one test case holding the empty array. For example, three records give three test cases
      // and zero records give one.
      if (numTestCases > 0) {
        // Every row is converted with the first row's type, so all rows are read as that one
        // record type.
        Type recordType = testCaseRecords[0].getType();
        Value[] testCaseValues = new Value[numTestCases];
        for (int i = 0; i < numTestCases; i++) {
          testCaseValues[i] = recordType.valueOf(testCaseRecords[i]);
        }
        testCaseTvs = Arrays.asList(API.valueToTypedValue(testCaseValues));
      }
    } else if (testCases instanceof Value[]) {
      // A Value[] is split element by element; a list of two values becomes two test cases.
      testCaseTvs = Arrays.asList(API.valueToTypedValue((Value[]) testCases));
    }

    if (null == testCaseTvs) {
      // Otherwise, the test data is in a single value, so build the list with that value.
      testCaseTvs = ImmutableList.of(API.valueToTypedValue(testDataValue));
    }

    try {
      // The version is CURRENT_VERSION (-1) when the caller supplied none.
      securedTestDataService.saveTestData(appianObjectFacade.getType().getTypeId(),
          appianObjectFacade.getUuid(), version, testCaseTvs);
    } catch (InsufficientPrivilegesException e) {
      // Checked service exceptions are mapped to error codes so that handle can report them
      // through returnError.
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED);
    } catch (ObjectNotFoundException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST);
    }

    // The input value is returned as the result.
    return testDataValue;
  }

  @Override
  public ObjectActionName getActionName() {
    return ObjectActionName.SAVE_TEST_DATA;
  }
}
