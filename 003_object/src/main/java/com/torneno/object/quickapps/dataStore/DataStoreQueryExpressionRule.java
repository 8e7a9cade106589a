/*
 * Links one created query expression rule to the DataStoreEntityData it serves, exposing the rule,
 * its UUID and name, and the entity's category and sanitized field name. Both arguments go through
 * requireNonNull, so a null throws NullPointerException at construction and the getters never meet
 * null fields.
 */
package com.torneno.object.quickapps.dataStore;

import com.torneno.object.quickapps.cdt.CdtData;
import com.torneno.suiteapi.rules.FreeformRule;

import java.util.Objects;

public class DataStoreQueryExpressionRule {

  private final DataStoreEntityData entityData;
  private final FreeformRule rule;

  /**
   * Value object containing a single FreeformRule data store query creation result and its associated DataStoreEntityData.
   */
  public DataStoreQueryExpressionRule(DataStoreEntityData entityData, FreeformRule rule) {
    this.entityData = Objects.requireNonNull(entityData);
    this.rule = Objects.requireNonNull(rule);
  }

  public String getExpressionRuleUuid() {
    return rule.getUuid();
  }

  public String getExpressionRuleName() {
    return rule.getName();
  }

  public CdtData.Category getDatatypeCategory() {
    return entityData.getDatatypeCategory();
  }

  public FreeformRule getRule() {
    return rule;
  }

  public String getSanitizedFieldName() {
    return entityData.getSanitizedFieldName();
  }
}
