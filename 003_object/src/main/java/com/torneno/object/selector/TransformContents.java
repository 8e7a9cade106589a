/*
 * A TransformByType whose name is always "contents"; routing still comes from the type.
 */
package com.torneno.object.selector;

import com.torneno.core.expr.portable.Type;
import com.torneno.type.refs.Ref;

public class TransformContents extends TransformByType {
  public TransformContents(Type type, Ref ref) {
    super("contents", type, ref);
  }
}
