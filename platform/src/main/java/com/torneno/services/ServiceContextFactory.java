package com.torneno.services;

import java.util.Locale;

/**
 * Makes service contexts for the system's own work.
 */
public final class ServiceContextFactory {
  /** The name of the system administrator that system work runs as. */
  public static final String ADMINISTRATOR = "Administrator";

  private ServiceContextFactory() {
  }

  public static ServiceContext getAdministratorServiceContext() {
    return new ServiceContext(ADMINISTRATOR, Locale.getDefault());
  }
}
