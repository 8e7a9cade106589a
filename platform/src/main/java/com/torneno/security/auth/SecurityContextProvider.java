package com.torneno.security.auth;

/**
 * Gives the security context of the current call.
 */
public class SecurityContextProvider {
  public SecurityContext get() {
    return SpringSecurityContextHelper.getCurrentSecurityContext();
  }
}
