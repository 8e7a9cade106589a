package com.torneno.suiteapi.process.forms;

/**
 * A form given by an interface expression.
 */
public class UiExpressionForm {
  private String expression;

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }
}
