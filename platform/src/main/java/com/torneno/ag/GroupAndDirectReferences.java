/*
 * Holds a single Group found by a uuid lookup, fixed at construction.
 */
package com.torneno.ag;

import com.torneno.suiteapi.personalization.Group;

/**
 * A group found by uuid.
 */
public class GroupAndDirectReferences {
  private final Group group;

  public GroupAndDirectReferences(Group group) {
    this.group = group;
  }

  public Group getGroup() {
    return group;
  }
}
