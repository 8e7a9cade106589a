/*
 * Always fails when invoked by throwing a runtime application error, so that a sequence of
 * operations has to revert the steps before it; its own revert changes nothing and returns a
 * context built from the one given.
 */
package com.torneno.object.quickapps.operations.shared;

import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class ForceRollbackOperation implements Operation {
  @Override
  public String getName() {
    return "force rollback";
  }

  @Override
  public OperationContext invoke(final OperationContext operationContext) throws Exception {
    throw new AppianRuntimeException(ErrorCode.APPLICATION_ERROR, "Simulate something bad");
  }

  @Override
  public OperationContext revert(final OperationContext operationContext) throws Exception {
    return OperationContext.builder(operationContext).build();
  }
}
