package com.torneno.object.ref;

import com.torneno.tempo.rdbms.Feed;
import com.torneno.type.refs.Ref;

/**
 * Instance ref data for a Feed Ref.
 * This allows passing a Reference/Update w/ the instance data until it is saved,
 * then when saving, and updating the refs, the returned values will be propagated back through...
 */
public class FeedInstanceRef implements InstanceRef<Long, String, Feed> {
  private Feed instance;

  /**
   * Starts with a new, empty Feed. Its id and uuid are whatever that unsaved instance holds.
   */
  public FeedInstanceRef() {
    this(new Feed());
  }

  public FeedInstanceRef(Feed instance) {
    this.instance = instance;
  }

  @Override
  public Feed getInstance() {
    return instance;
  }

  /**
   * Read from the instance on every call, so values set on it by a save show through this ref.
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
