package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Raised when a content item has a change waiting for approval.
 */
public class PendingApprovalException extends AppianException {
  private static final long serialVersionUID = 1L;

  public PendingApprovalException(String message) {
    super(message);
  }
}
