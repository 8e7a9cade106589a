/*
 * A constant reference is built publicly from an id only; a uuid can be attached only through
 * build, which returns the same class.
 */
package com.torneno.type.refs;

/**
 * A reference to a constant.
 */
public class ConstantRefImpl extends RefImpl<Long, String> implements ConstantRef {
  public ConstantRefImpl(Long id) {
    this(id, null);
  }

  private ConstantRefImpl(Long id, String uuid) {
    super(id, uuid);
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new ConstantRefImpl(id, uuid);
  }
}
