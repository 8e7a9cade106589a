package com.torneno.type.refs;

import java.util.Objects;

/**
 * A user reference; two refs are equal when they name the same user.
 */
public class UserRefImpl implements UserRef {
  private final Object id;
  private final String uuid;
  private final String username;

  /**
   * The engine form, whose id is the username.
   */
  public UserRefImpl(String username, String uuid) {
    this(username, uuid, username);
  }

  /**
   * The database form, whose id is the user's row id.
   */
  public UserRefImpl(Long id, String uuid, String username) {
    this((Object) id, uuid, username);
  }

  private UserRefImpl(Object id, String uuid, String username) {
    this.id = id;
    this.uuid = uuid;
    this.username = username;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getId() {
    return (T) id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UserRef && Objects.equals(username, ((UserRef) o).getUsername());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(username);
  }

  @Override
  public String toString() {
    return "UserRef[" + username + "]";
  }
}
