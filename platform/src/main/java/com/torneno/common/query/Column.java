package com.torneno.common.query;

/**
 * A column of a {@link Projection}: the field it reads.
 */
public class Column {
  private final String field;

  public Column(String field) {
    this.field = field;
  }

  public String getField() {
    return field;
  }
}
