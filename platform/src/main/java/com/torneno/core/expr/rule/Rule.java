package com.torneno.core.expr.rule;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * An expression rule that can be evaluated with named arguments.
 */
public interface Rule {
  /**
   * Evaluates the rule, passing values[i] as the rule input named keywords[i].
   */
  Value eval(EvalPath path, String[] keywords, Value[] values, AppianScriptContext context) throws ScriptException;
}
