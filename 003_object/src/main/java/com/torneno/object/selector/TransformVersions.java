package com.torneno.object.selector;

import com.torneno.core.expr.portable.Type;
import com.torneno.type.refs.Ref;

/**
 * Transforms an {@link AppianObjectListFacade.AppianObjectFacade} to a Value Map that contains the versions of an object.
 */
public class TransformVersions extends TransformByType {
  /**
   * Passes the fixed name "versions" to TransformByType, along with the given type and ref
   * unchanged.
   */
  public TransformVersions(final Type type, final Ref ref) {
    super("versions", type, ref);
  }
}
