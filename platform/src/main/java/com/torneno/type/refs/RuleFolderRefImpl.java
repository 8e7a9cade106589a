/*
 * A rules folder reference is built publicly from an id only; build is the only way to add a uuid.
 */
package com.torneno.type.refs;

/**
 * A reference to a rules folder.
 */
public class RuleFolderRefImpl extends RefImpl<Long, String> implements RuleFolderRef {
  public RuleFolderRefImpl(Long id) {
    this(id, null);
  }

  private RuleFolderRefImpl(Long id, String uuid) {
    super(id, uuid);
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new RuleFolderRefImpl(id, uuid);
  }
}
