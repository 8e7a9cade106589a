/*
 * Runtime exception that always carries the APPIAN_OBJECT_ERROR code with a message and an
 * optional wrapped cause; ObjectActionName throws it for unknown action names.
 */
package com.torneno.core.expr.server.fn.object;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class AppianObjectRuntimeException extends AppianRuntimeException {

  private static final long serialVersionUID = 1L;

  public AppianObjectRuntimeException(String cause) {
    super(ErrorCode.APPIAN_OBJECT_ERROR, cause);
  }

  public AppianObjectRuntimeException(String cause, Throwable throwable) {
    super(throwable, ErrorCode.APPIAN_OBJECT_ERROR, cause);
  }
}
