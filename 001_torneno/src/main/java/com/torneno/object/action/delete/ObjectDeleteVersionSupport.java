/*
 * Deletes the given versions of one object, returning a list of DeleteResult outcomes.
 */
package com.torneno.object.action.delete;

import com.torneno.object.type.HasTypeIds;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public interface ObjectDeleteVersionSupport extends HasTypeIds {
  List<DeleteResult> delete(TypedValue obj, Object... versions);
}
