/*
 * Declares a single lookup from a reference UUID Value to a Value.
 */
package com.torneno.ix.analysis;

import com.torneno.core.expr.portable.Value;

public interface IdentifyMissingRefUuidValue {

    Value getMissingRefByUuid(Value refUuid);
}
