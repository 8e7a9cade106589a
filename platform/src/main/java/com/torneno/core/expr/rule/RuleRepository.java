package com.torneno.core.expr.rule;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The system rules, found by name regardless of case.
 */
public final class RuleRepository {
  private static final Map<String, Rule> SYS_RULES = new ConcurrentHashMap<>();

  private RuleRepository() {
  }

  /**
   * Makes a system rule available under its name.
   */
  public static void registerSysRule(String name, Rule rule) {
    SYS_RULES.put(fold(name), rule);
  }

  public static Rule getSysRuleByFoldedName(String name) {
    Rule rule = SYS_RULES.get(fold(name));
    if (rule == null) {
      throw new IllegalArgumentException("No system rule named " + name);
    }
    return rule;
  }

  private static String fold(String name) {
    return name.toLowerCase(Locale.ROOT);
  }
}
