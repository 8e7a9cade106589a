/*
 * Part of the stand-in for the expression engine: evaluates a small subset of the expression
 * language by translating it to Spring's expression language.
 */
package com.torneno.standin.expression;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/**
 * The subset: numbers, "text", true, false, null, {lists}, names (ri!x, fv!x), + - * / ( ),
 * comparisons = <> < > <= >=, & (joins as text) and the functions if, len, upper, lower and
 * sleep(ms), which waits that long (to try time-outs) and returns ms.
 */
final class ExpressionEvaluator {
  private static final Pattern TOKEN = Pattern.compile("\"(?:[^\"]|\"\")*\"|(?:ri|fv)!(\\w+)|<>|[<>!=]=|=|&|([A-Za-z_]\\w*)\\s*\\(");
  private static final ExpressionParser PARSER = new SpelExpressionParser();
  private static final Map<String, Method> FUNCTIONS = new HashMap<>();

  static {
    for (Method m : Functions.class.getDeclaredMethods()) {
      FUNCTIONS.put(m.getName().replace("_", ""), m);
    }
  }

  private ExpressionEvaluator() {
  }

  /**
   * Evaluates an expression with the variables bound as its names (ri!x and fv!x read "x").
   */
  static Object evaluate(String expression, Map<String, Object> variables) {
    SimpleEvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().build();
    FUNCTIONS.forEach(context::setVariable);
    variables.forEach(context::setVariable);
    return PARSER.parseExpression(translate(expression)).getValue(context);
  }

  private static String translate(String expression) {
    Matcher m = TOKEN.matcher(expression);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String t = m.group();
      m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) != null ? "#" + m.group(1) : m.group(2) != null ? "#" + t
        : t.equals("<>") ? "!=" : t.equals("=") ? "==" : t.equals("&") ? "+''+" : t));
    }
    return m.appendTail(sb).toString();
  }

  /**
   * A value as the evaluation sees it: Boolean for booleans, a List for a list, else its storage.
   */
  static Object toJava(Value<?> value) {
    Value<?> v = value.getRuntimeValue();
    Object o = v.getValue();
    if (o != null && o.getClass().isArray()) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < Array.getLength(o); i++) {
        Object e = Array.get(o, i);
        list.add(toJava(e instanceof Value ? (Value<?>) e : ((Type) v.getType().typeOf()).valueOf(e)));
      }
      return list;
    }
    return o != null && Type.BOOLEAN.equals(v.getType()) ? (Object) ((Integer) o != 0) : o;
  }

  static Value<?> toValue(Object o) {
    if (o instanceof Boolean) {
      return Type.BOOLEAN.valueOf((Boolean) o ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE);
    }
    if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
      return Type.INTEGER.valueOf(((Number) o).intValue());
    }
    if (o instanceof Number) {
      return Type.DOUBLE.valueOf(((Number) o).doubleValue());
    }
    if (o instanceof List) {
      return Type.LIST_OF_VARIANT.valueOf(((List<?>) o).stream().map(e -> Variant.toVariant(toValue(e))).toArray(Variant[]::new));
    }
    return o == null ? Type.NULL.nullValue() : Type.STRING.valueOf(o.toString());
  }

  /**
   * The functions, named by their method names without "_".
   */
  public static final class Functions {
    private Functions() {
    }

    public static Object if_(Object condition, Object then, Object otherwise) {
      return Boolean.TRUE.equals(condition) ? then : otherwise;
    }

    public static int len(Object v) {
      return v == null ? 0 : v instanceof Collection ? ((Collection<?>) v).size() : v.toString().length();
    }

    public static String upper(Object v) {
      return v == null ? null : v.toString().toUpperCase();
    }

    public static String lower(Object v) {
      return v == null ? null : v.toString().toLowerCase();
    }

    public static int sleep(int ms) {
      try {
        Thread.sleep(ms);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IllegalStateException("The evaluation was interrupted");
      }
      return ms;
    }
  }
}
