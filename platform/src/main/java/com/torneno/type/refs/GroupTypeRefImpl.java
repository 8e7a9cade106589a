/*
 * A group type reference; all three constructors are public, so an id, a uuid or both can be given
 * directly.
 */
package com.torneno.type.refs;

/**
 * A reference to a group type.
 */
public class GroupTypeRefImpl extends RefImpl<Long, String> {
  public GroupTypeRefImpl(Long id) {
    this(id, null);
  }

  public GroupTypeRefImpl(String uuid) {
    this(null, uuid);
  }

  public GroupTypeRefImpl(Long id, String uuid) {
    super(id, uuid);
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new GroupTypeRefImpl(id, uuid);
  }
}
