package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when a knowledge center does not exist.
 */
public class InvalidKnowledgeCenterException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidKnowledgeCenterException(String message) {
    super(message);
  }
}
