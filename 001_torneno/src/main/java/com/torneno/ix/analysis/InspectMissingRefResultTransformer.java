package com.torneno.ix.analysis;

import com.torneno.core.expr.portable.Value;

/**
 * An enhancement may need to be made to the Inspect Result UI API's if this interface is officially made available to use in other services.
 */
public interface InspectMissingRefResultTransformer {
  /**
   * Shared key names for inspect results and missing-reference entries, so implementations of
   * transformMissingRef and their callers use the same strings.
   */
  static final String [] INSPECT_MISSING_REF_KEYS = {"missingRefUuid", "missingRefTypeAsType", "missingRefType"};
  static final String INSPECT_RESULT_VALUE = "value";
  static final String INSPECT_RESULT_MISSING_REF_RESULTS = "missingRefResults";

  /**
   * return a transformed missing reference Value or null if there is no handler for
   * @param missingRef Map Value of the Missing Ref
   * @return Value transformed Value of the Missing Ref. Can return null if there is no handler for the given missing reference Value 
   */
  Value transformMissingRef(Value missingRef);
}
