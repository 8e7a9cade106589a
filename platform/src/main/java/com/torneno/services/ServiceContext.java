package com.torneno.services;

import java.util.Locale;

/**
 * Who a call into the services runs as, and in which locale.
 */
public class ServiceContext {
  private final Identity identity;
  private final Locale locale;

  public ServiceContext(String username, Locale locale) {
    this.identity = new Identity(username);
    this.locale = locale;
  }

  public Identity getIdentity() {
    return identity;
  }

  /**
   * The user's name.
   */
  public String getName() {
    return identity.getIdentity();
  }

  public Locale getLocale() {
    return locale;
  }

  @Override
  public String toString() {
    return "ServiceContext[" + getName() + ", " + locale + "]";
  }

  /**
   * The user a service context stands for.
   */
  public static final class Identity {
    private final String identity;

    Identity(String identity) {
      this.identity = identity;
    }

    /**
     * The user's name.
     */
    public String getIdentity() {
      return identity;
    }
  }
}
