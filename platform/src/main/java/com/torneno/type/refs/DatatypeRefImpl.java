package com.torneno.type.refs;

/**
 * A reference to a datatype; its uuid is the datatype's qualified name.
 */
public class DatatypeRefImpl extends RefImpl<Long, String> {
  public DatatypeRefImpl(Long id) {
    this(id, null);
  }

  public DatatypeRefImpl(String uuid) {
    this(null, uuid);
  }

  public DatatypeRefImpl(Long id, String uuid) {
    super(id, uuid);
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new DatatypeRefImpl(id, uuid);
  }
}
