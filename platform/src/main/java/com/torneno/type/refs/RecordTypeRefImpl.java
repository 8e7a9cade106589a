/*
 * A record type reference made from an id alone or a uuid alone; build pairs both and keeps the
 * class.
 */
package com.torneno.type.refs;

/**
 * A reference to a record type.
 */
public class RecordTypeRefImpl extends RefImpl<Long, String> {
  public RecordTypeRefImpl(Long id) {
    this(id, null);
  }

  public RecordTypeRefImpl(String uuid) {
    this(null, uuid);
  }

  private RecordTypeRefImpl(Long id, String uuid) {
    super(id, uuid);
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new RecordTypeRefImpl(id, uuid);
  }
}
