/*
 * A page reference made from an id alone or a uuid alone; only build can set both together.
 */
package com.torneno.type.refs;

/**
 * A reference to a page.
 */
public class PortalPageRefImpl extends RefImpl<Long, String> {
  public PortalPageRefImpl(Long id) {
    this(id, null);
  }

  public PortalPageRefImpl(String uuid) {
    this(null, uuid);
  }

  private PortalPageRefImpl(Long id, String uuid) {
    super(id, uuid);
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new PortalPageRefImpl(id, uuid);
  }
}
