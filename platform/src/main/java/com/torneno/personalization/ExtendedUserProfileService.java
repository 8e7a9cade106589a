package com.torneno.personalization;

/**
 * The signed-in user's profile as the user directory holds it.
 */
public interface ExtendedUserProfileService {
  boolean isSystemAdministrator();
}
