/*
 * A process reference made empty or from an id; a uuid can be attached only through build.
 */
package com.torneno.type.refs;

/**
 * A reference to a process.
 */
public class ProcessRefImpl extends RefImpl<Long, String> {
  public ProcessRefImpl() {
    this(null, null);
  }

  public ProcessRefImpl(Long id) {
    this(id, null);
  }

  private ProcessRefImpl(Long id, String uuid) {
    super(id, uuid);
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new ProcessRefImpl(id, uuid);
  }
}
