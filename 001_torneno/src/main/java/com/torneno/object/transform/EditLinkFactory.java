/*
 * Builds the edit-link Value from a ResultsHelper's results and a subtype.
 */
package com.torneno.object.transform;

import com.torneno.core.expr.portable.Value;

public interface EditLinkFactory {
  Value get(ResultsHelper resultsHelper, Integer subtype);
}
