package com.torneno.type.refs;

import java.util.Objects;

/**
 * Base of the references: two refs of one class are equal when their ids match or, with no id,
 * their uuids match.
 */
public abstract class RefImpl<I, U> implements Ref<I, U> {
  private final I id;
  private final U uuid;

  protected RefImpl(I id, U uuid) {
    this.id = id;
    this.uuid = uuid;
  }

  @Override
  public I getId() {
    return id;
  }

  @Override
  public U getUuid() {
    return uuid;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    RefImpl<?, ?> other = (RefImpl<?, ?>) o;
    return Objects.equals(id, other.id) && (id != null || Objects.equals(uuid, other.uuid));
  }

  @Override
  public int hashCode() {
    return id != null ? id.hashCode() : Objects.hashCode(uuid);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[id=" + id + ", uuid=" + uuid + "]";
  }
}
