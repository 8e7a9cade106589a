package com.torneno.type.refs;

/**
 * A reference to a design object by id and uuid; either may be absent.
 */
public interface Ref<I, U> {
  I getId();

  U getUuid();

  /**
   * A reference of the same kind to the object with the given id and uuid.
   */
  Ref<I, U> build(I id, U uuid);
}
