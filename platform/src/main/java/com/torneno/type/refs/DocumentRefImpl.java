/*
 * A document reference is built publicly from an id only; build is the only way to attach a uuid
 * as well.
 */
package com.torneno.type.refs;

/**
 * A reference to a document.
 */
public class DocumentRefImpl extends RefImpl<Long, String> implements DocumentRef {
  public DocumentRefImpl(Long id) {
    this(id, null);
  }

  private DocumentRefImpl(Long id, String uuid) {
    super(id, uuid);
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new DocumentRefImpl(id, uuid);
  }
}
