/*
 * Bundles three outcomes of a quick app's data setup (CDT creation, data store creation and query
 * expression rule creation) so they can be passed around as one object. The constructor takes all
 * three and only getters follow, so the references cannot change after construction even though
 * the fields are not final.
 */
package com.torneno.object.quickapps.dataStore;

import com.torneno.object.quickapps.cdt.CdtCreationResult;

public class CdtAndDataStoreResultCollection {

  private CdtCreationResult cdtCreationResult;
  private DataStoreCreationResult dataStoreCreationResult;
  private DataStoreQueryExpressionRuleCreationResult dataStoreQueryExpressionRuleCreationResult;

  public CdtAndDataStoreResultCollection(CdtCreationResult cdtCreationResult, DataStoreCreationResult dataStoreCreationResult,
      DataStoreQueryExpressionRuleCreationResult dataStoreQueryExpressionRuleCreationResult) {
    this.cdtCreationResult = cdtCreationResult;
    this.dataStoreCreationResult = dataStoreCreationResult;
    this.dataStoreQueryExpressionRuleCreationResult = dataStoreQueryExpressionRuleCreationResult;
  }

  public CdtCreationResult getCdtCreationResult() {
    return cdtCreationResult;
  }

  public DataStoreCreationResult getDataStoreCreationResult() {
    return dataStoreCreationResult;
  }

  public DataStoreQueryExpressionRuleCreationResult getDataStoreQueryExpressionRuleCreationResult() {
    return dataStoreQueryExpressionRuleCreationResult;
  }
}
