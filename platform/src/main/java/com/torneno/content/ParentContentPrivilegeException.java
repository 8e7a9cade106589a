package com.torneno.content;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Raised when the user cannot add content to the parent of a new content item.
 */
public class ParentContentPrivilegeException extends AppianException {
  private static final long serialVersionUID = 1L;

  public ParentContentPrivilegeException(String message) {
    super(message);
  }
}
