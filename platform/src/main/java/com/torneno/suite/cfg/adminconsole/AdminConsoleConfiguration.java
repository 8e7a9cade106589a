package com.torneno.suite.cfg.adminconsole;

/**
 * A configuration whose settings administrators can change.
 */
public interface AdminConsoleConfiguration {
  AdministeredConfiguration getAdministeredConfiguration();
}
