package com.torneno.security.changelog;

import java.util.Objects;

/**
 * A role map change of one object, as the security audit log records it; toString gives the
 * record.
 *
 * @param <T> the role map type
 */
public class RoleMapUpdateResult<T> {
  private final T before;
  private final T after;
  private String name;
  private String objectUuid;
  private boolean isSystem;
  private String user;
  private Long type;

  public RoleMapUpdateResult(T before, T after) {
    this.before = before;
    this.after = after;
  }

  public boolean hasUpdated() {
    return !Objects.equals(before, after);
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setObjectUuid(String objectUuid) {
    this.objectUuid = objectUuid;
  }

  public void setIsSystem(boolean isSystem) {
    this.isSystem = isSystem;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setType(Long type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return "user=" + user + ", type=" + type + ", uuid=" + objectUuid + ", name=" + name + ", system=" + isSystem
        + ", before=" + before + ", after=" + after;
  }
}
