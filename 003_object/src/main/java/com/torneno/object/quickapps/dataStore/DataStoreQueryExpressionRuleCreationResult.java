/*
 * Holds the query expression rules created for a data store's entities; the list is kept as
 * passed, without a copy or null check.
 */
package com.torneno.object.quickapps.dataStore;

import java.util.List;

public class DataStoreQueryExpressionRuleCreationResult {

  private final List<DataStoreQueryExpressionRule> expressionRules;

  public DataStoreQueryExpressionRuleCreationResult(List<DataStoreQueryExpressionRule> rulesList) {
    expressionRules = rulesList;
  }

  public List<DataStoreQueryExpressionRule> getExpressionRules() {
    return expressionRules;
  }

}
