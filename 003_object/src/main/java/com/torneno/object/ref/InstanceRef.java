package com.torneno.object.ref;

import com.torneno.type.refs.Ref;

/**
 * Interface that extends Ref so that the object can hold itself on top of its refs.
 */
public interface InstanceRef<I, U, R> extends Ref<I, U> {

  /**
   * @return The actual instance of the object for ease of use.
   */
  R getInstance();

}
