package com.torneno.object.transform;

import com.torneno.core.expr.server.fn.object.ObjectPropertyName;

/**
 * Provides the results values that are necessary to render the edit link.
 */
public interface ResultsHelper {

  /**
   * Retrieves the requested objectPropertyName value for which the edit link urls are generated.
   *
   * @param objectPropertyName
   *          The objectPropertyName for which to grab the value.
   * @return The obtained value.
   */
  Object getResultByObjectPropertyName(ObjectPropertyName objectPropertyName);
}
