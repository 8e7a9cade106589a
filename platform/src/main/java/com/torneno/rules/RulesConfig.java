package com.torneno.rules;

/**
 * The configuration of expression rules: the folder that holds the rules folders.
 */
public class RulesConfig {
  private Long rulesRootId;

  public Long getRulesRootId() {
    return rulesRootId;
  }

  public void setRulesRootId(Long rulesRootId) {
    this.rulesRootId = rulesRootId;
  }
}
