package com.torneno.core.data;

/**
 * The session that conversions run under when the caller has none.
 */
public final class DefaultSession {
  private static final DefaultSession DEFAULT = new DefaultSession();

  private DefaultSession() {
  }

  public static DefaultSession getDefaultSession() {
    return DEFAULT;
  }
}
