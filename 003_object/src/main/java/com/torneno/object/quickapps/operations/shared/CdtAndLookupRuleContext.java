/*
 * Immutable holder that passes a quick app field facade between the steps that build CDTs and
 * lookup rules, together with its CDT data, persisted entity, entity constant and query expression
 * rule. A context is made only through the Builder. The Builder either starts from a facade with
 * every other value null, or copies an existing context so that only the changed values need
 * setting, and then builds a new instance.
 */
package com.torneno.object.quickapps.operations.shared;

import com.torneno.object.quickapps.backend.QuickAppFieldFacade;
import com.torneno.object.quickapps.cdt.CdtData;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.type.external.config.PersistedEntity;

/**
 * Value object to pass around info on CDT and lookup rules
 */
public final class CdtAndLookupRuleContext {
  private final QuickAppFieldFacade facade;
  private final CdtData cdtData;
  private final PersistedEntity entity;
  private final Constant entityConstant;
  private final FreeformRule queryExpressionRule;

  private CdtAndLookupRuleContext(Builder builder) {
    this.facade = builder.facade;
    this.cdtData = builder.cdtData;
    this.entity = builder.entity;
    this.entityConstant = builder.entityConstant;
    this.queryExpressionRule = builder.queryExpressionRule;
  }

  public CdtData getCdtData() {
    return cdtData;
  }

  public QuickAppFieldFacade getQuickAppFieldFacade() {
    return facade;
  }

  public PersistedEntity getPersistedEntity() {
    return entity;
  }

  public Constant getPersistedEntityConstant() {
    return entityConstant;
  }

  public FreeformRule getQueryExpressionRule() {
    return queryExpressionRule;
  }

  /**
   * Copies all five values of the given context, so setting one of them yields a new context that
   * differs only in that value; the given context stays as it was.
   */
  public static Builder builder(CdtAndLookupRuleContext context) {
    return new Builder(context);
  }

  /**
   * Only the facade is set; the other getters return null until a builder sets them.
   */
  public static Builder builder(QuickAppFieldFacade facade) {
    return new Builder(facade);
  }

  public static class Builder {
    private QuickAppFieldFacade facade = null;
    private CdtData cdtData = null;
    private PersistedEntity entity = null;
    private Constant entityConstant = null;
    private FreeformRule queryExpressionRule = null;

    /**
     * Package-private, so outside code gets a builder only through the static builder methods.
     */
    Builder(QuickAppFieldFacade facade) {
      this.facade = facade;
    }

    Builder(CdtAndLookupRuleContext existingContext) {
      facade = existingContext.facade;
      cdtData = existingContext.cdtData;
      entity = existingContext.entity;
      entityConstant = existingContext.entityConstant;
      queryExpressionRule = existingContext.queryExpressionRule;
    }

    public Builder cdtData(CdtData cdtData) {
      this.cdtData = cdtData;
      return this;
    }

    public Builder entity(PersistedEntity entity) {
      this.entity = entity;
      return this;
    }

    public Builder entityConstant(Constant entityConstant) {
      this.entityConstant = entityConstant;
      return this;
    }

    public Builder queryExpressionRule(FreeformRule expressionRule) {
      this.queryExpressionRule = expressionRule;
      return this;
    }

    public CdtAndLookupRuleContext build() {
      return new CdtAndLookupRuleContext(this);
    }
  }
}
