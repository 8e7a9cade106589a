/*
 * Builds references to external systems from an id alone or a uuid alone. build returns a
 * reference of this same class with both parts filled.
 */
package com.torneno.security.external;

import com.torneno.type.refs.Ref;
import com.torneno.type.refs.RefImpl;

/**
 * A reference to an external system.
 */
public class ExternalSystemRefImpl extends RefImpl<Long, String> {
  public ExternalSystemRefImpl(Long id) {
    this(id, null);
  }

  public ExternalSystemRefImpl(String uuid) {
    this(null, uuid);
  }

  /**
   * Private, so outside callers give exactly one of id or uuid; only build sets both.
   */
  private ExternalSystemRefImpl(Long id, String uuid) {
    super(id, uuid);
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new ExternalSystemRefImpl(id, uuid);
  }
}
