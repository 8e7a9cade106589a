package com.torneno.type.refs;

/**
 * A reference to a group by id and uuid.
 */
public class GroupRefImpl extends RefImpl<Long, String> implements GroupRef {
  public GroupRefImpl(Long id) {
    this(id, null);
  }

  public GroupRefImpl(Long id, String uuid) {
    super(id, uuid);
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new GroupRefImpl(id, uuid);
  }
}
