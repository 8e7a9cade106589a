package com.torneno.suiteapi.common.exceptions;

import java.util.Locale;

/**
 * Formats error messages for one locale.
 */
public class LocaleFormatter {
  private final Locale locale;

  public LocaleFormatter(Locale locale) {
    this.locale = locale;
  }

  public Locale getLocale() {
    return locale;
  }
}
