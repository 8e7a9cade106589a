package com.torneno.object.ref;

import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.type.refs.Ref;

/**
 * Instance ref data for a RecordType Ref.
 * This allows passing a Type Ref/Update w/ the instance data until it is saved,
 * then when saving, and updating the refs, the returned values will be propagated back through...
 */
public class RecordTypeInstanceRef implements InstanceRef<Long, String, RecordTypeSummary> {
  private RecordTypeSummary instance;

  public RecordTypeInstanceRef() {
    // Defaults to a new RecordType, held through its RecordTypeSummary type.
    this(new RecordType());
  }

  public RecordTypeInstanceRef(RecordTypeSummary instance) {
    this.instance = instance;
  }

  @Override
  public RecordTypeSummary getInstance() {
    return instance;
  }

  /**
   * The uuid and id are read from the instance on every call, so values set on it when it is saved
   * show through this ref.
   */
  @Override
  public String getUuid() {
    return instance.getUuid();
  }

  @Override
  public Long getId() {
    return instance.getId();
  }

  /**
   * Always throws UnsupportedOperationException; this ref is only ever backed by an instance.
   */
  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    throw new UnsupportedOperationException();
  }
}
