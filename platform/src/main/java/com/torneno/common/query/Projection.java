package com.torneno.common.query;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The columns a query returns, in order.
 */
public class Projection {
  private final List<Column> columns;

  public Projection(List<Column> columns) {
    this.columns = ImmutableList.copyOf(columns);
  }

  public List<Column> getColumns() {
    return columns;
  }
}
