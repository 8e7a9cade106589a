package com.torneno.suiteapi.process.forms;

/**
 * The form of a process model for one locale: its kind, its interface expression and whether it
 * is on.
 */
public class FormConfig {
  private int type;
  private UiExpressionForm uiExpressionForm;
  private boolean enabled;

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public UiExpressionForm getUiExpressionForm() {
    return uiExpressionForm;
  }

  public void setUiExpressionForm(UiExpressionForm uiExpressionForm) {
    this.uiExpressionForm = uiExpressionForm;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
