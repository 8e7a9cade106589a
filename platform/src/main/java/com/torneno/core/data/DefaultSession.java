package com.torneno.core.data;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The session that conversions run under when the caller has none: the default locale and time zone.
 */
public final class DefaultSession {
  private static final DefaultSession DEFAULT = new DefaultSession();

  private DefaultSession() {
  }

  public static DefaultSession getDefaultSession() {
    return DEFAULT;
  }

  public Locale getLocale() {
    return Locale.getDefault();
  }

  public TimeZone getTimeZone() {
    return TimeZone.getDefault();
  }
}
