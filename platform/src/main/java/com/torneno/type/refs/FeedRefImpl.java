/*
 * A feed reference made from an id alone or a uuid alone; build pairs both and keeps the class.
 */
package com.torneno.type.refs;

/**
 * A reference to a feed.
 */
public class FeedRefImpl extends RefImpl<Long, String> {
  public FeedRefImpl(Long id) {
    this(id, null);
  }

  public FeedRefImpl(String uuid) {
    this(null, uuid);
  }

  private FeedRefImpl(Long id, String uuid) {
    super(id, uuid);
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new FeedRefImpl(id, uuid);
  }
}
