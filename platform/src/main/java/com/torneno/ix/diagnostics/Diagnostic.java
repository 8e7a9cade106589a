package com.torneno.ix.diagnostics;

import java.util.Locale;

/**
 * A problem found while moving an object, with its message.
 */
public abstract class Diagnostic {
  private final String message;

  protected Diagnostic(String message) {
    this.message = message;
  }

  public String getLocalizedMessage(Locale locale) {
    return message;
  }
}
