package com.torneno.suiteapi.common;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A text with one value per locale; a text given without a locale serves every locale.
 */
public class LocaleString {
  private final Map<Locale, String> values = new LinkedHashMap<>();
  private final String defaultValue;

  public LocaleString(String value) {
    this.defaultValue = value;
  }

  public LocaleString(Locale locale, String value) {
    values.put(locale, value);
    this.defaultValue = value;
  }

  public String get(Locale locale) {
    return values.getOrDefault(locale, defaultValue);
  }
}
