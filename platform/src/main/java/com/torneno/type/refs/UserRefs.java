package com.torneno.type.refs;

import com.google.common.base.Function;

/**
 * Functions over user references.
 */
public final class UserRefs {
  public static final Function<UserRef, String> selectUsername = UserRef::getUsername;

  /**
   * An engine-form reference to the user with that username.
   */
  public static final Function<String, UserRef> fromUsername = username -> new UserRefImpl(username, null);

  private UserRefs() {
  }
}
