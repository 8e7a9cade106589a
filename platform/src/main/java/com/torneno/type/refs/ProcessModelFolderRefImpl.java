/*
 * A process model folder reference; an id, a uuid or both can be given directly, and build returns
 * the same class.
 */
package com.torneno.type.refs;

/**
 * A reference to a process model folder.
 */
public class ProcessModelFolderRefImpl extends RefImpl<Long, String> {
  public ProcessModelFolderRefImpl(Long id) {
    this(id, null);
  }

  public ProcessModelFolderRefImpl(String uuid) {
    this(null, uuid);
  }

  public ProcessModelFolderRefImpl(Long id, String uuid) {
    super(id, uuid);
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new ProcessModelFolderRefImpl(id, uuid);
  }
}
