/*
 * An application reference made from an id alone or a uuid alone; build combines both through the
 * private constructor and keeps the concrete class that RefImpl equality compares.
 */
package com.torneno.type.refs;

/**
 * A reference to an application.
 */
public class ApplicationRefImpl extends RefImpl<Long, String> {
  public ApplicationRefImpl(Long id) {
    this(id, null);
  }

  public ApplicationRefImpl(String uuid) {
    this(null, uuid);
  }

  private ApplicationRefImpl(Long id, String uuid) {
    super(id, uuid);
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new ApplicationRefImpl(id, uuid);
  }
}
