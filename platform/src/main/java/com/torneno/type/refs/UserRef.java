package com.torneno.type.refs;

/**
 * A reference to a user. Its id is the username in the engine form of a role map and the
 * database id (a Long) in the database form, so the caller names the type it expects.
 */
public interface UserRef {
  <T> T getId();

  String getUuid();

  String getUsername();
}
