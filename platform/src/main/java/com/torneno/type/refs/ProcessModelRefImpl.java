/*
 * A process model reference. Under RefImpl's rule, two refs from the no-argument constructor are
 * equal, because both have a null id and a null uuid.
 */
package com.torneno.type.refs;

/**
 * A reference to a process model.
 */
public class ProcessModelRefImpl extends RefImpl<Long, String> {
  public ProcessModelRefImpl() {
    this(null, null);
  }

  public ProcessModelRefImpl(String uuid) {
    this(null, uuid);
  }

  public ProcessModelRefImpl(Long id, String uuid) {
    super(id, uuid);
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new ProcessModelRefImpl(id, uuid);
  }
}
