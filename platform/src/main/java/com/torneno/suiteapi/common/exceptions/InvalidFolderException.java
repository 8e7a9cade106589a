package com.torneno.suiteapi.common.exceptions;

/**
 * Raised when a process model folder does not exist.
 */
public class InvalidFolderException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidFolderException(String message) {
    super(message);
  }
}
