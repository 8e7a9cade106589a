/*
 * Holds one report column as a serializable bean: an int local id, a name, expression text, show
 * and group flags, a nullable aggregation function code and a format token. Each setter stores its
 * value as given.
 */
package com.torneno.suiteapi.process.analytics2;

import java.io.Serializable;

/**
 * A column of a process report: the expression it shows and how.
 */
public class Column implements Serializable {
  /**
   * A fixed serialVersionUID lets serialized columns be read back while the fields stay
   * compatible.
   */
  private static final long serialVersionUID = 1L;

  private int localId;
  private String name;
  private String expression;
  private boolean show;
  private boolean group;
  /**
   * Boxed, so an unset aggregation function reads as null, while the primitive localId reads as 0
   * and the show and group flags read as false.
   */
  private Integer columnAggregationFunction;
  private String formatToken;

  public int getLocalId() {
    return localId;
  }

  public void setLocalId(int localId) {
    this.localId = localId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }

  public boolean isShow() {
    return show;
  }

  public void setShow(boolean show) {
    this.show = show;
  }

  public boolean isGroup() {
    return group;
  }

  public void setGroup(boolean group) {
    this.group = group;
  }

  public Integer getColumnAggregationFunction() {
    return columnAggregationFunction;
  }

  public void setColumnAggregationFunction(Integer columnAggregationFunction) {
    this.columnAggregationFunction = columnAggregationFunction;
  }

  public String getFormatToken() {
    return formatToken;
  }

  public void setFormatToken(String formatToken) {
    this.formatToken = formatToken;
  }
}
