package com.torneno.security.user;

import com.torneno.type.refs.GroupRef;

/**
 * A group as the security layer knows it.
 */
public class Group {
  private final GroupRef ref;

  public Group(GroupRef ref) {
    this.ref = ref;
  }

  public String getUuid() {
    return ref.getUuid();
  }
}
