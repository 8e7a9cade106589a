/*
 * Deletes objects given as TypedValues and reports each outcome as a DeleteResult.
 */
package com.torneno.object.action.delete;

import com.torneno.object.type.HasTypeIds;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;
import java.util.stream.Collectors;

public interface ObjectDeleteSupport extends HasTypeIds {
  DeleteResult delete(TypedValue obj);

  /**
   * Calls the single-object delete on each input in order. Results match the inputs by position,
   * and an empty list gives an empty list.
   */
  default List<DeleteResult> delete(List<TypedValue> objs) {
    return objs.stream().map(this::delete).collect(Collectors.toList());
  }
}
