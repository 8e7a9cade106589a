/*
 * Holds a report's query settings as a serializable bean: boxed type and context type codes, an
 * array of context ids, an int batch size and the column array.
 */
package com.torneno.suiteapi.process.analytics2;

import java.io.Serializable;

/**
 * What a process report reads: its type (0 process model, 1 process, 2 task), its context, batch
 * size and columns.
 */
public class ReportData implements Serializable {
  private static final long serialVersionUID = 1L;

  private Integer type;
  private Integer contextType;
  /**
   * The setter stores the same array reference that the getter returns, so changing the array
   * changes the report.
   */
  private Long[] context;
  /**
   * A primitive int, so an unset batch size reads as 0, while an unset type or contextType reads
   * as null.
   */
  private int batchSize;
  private Column[] columns;

  public Integer getType() {
    return type;
  }

  public void setType(Integer type) {
    this.type = type;
  }

  public Integer getContextType() {
    return contextType;
  }

  public void setContextType(Integer contextType) {
    this.contextType = contextType;
  }

  public Long[] getContext() {
    return context;
  }

  public void setContext(Long[] context) {
    this.context = context;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public void setBatchSize(int batchSize) {
    this.batchSize = batchSize;
  }

  public Column[] getColumns() {
    return columns;
  }

  public void setColumns(Column[] columns) {
    this.columns = columns;
  }
}
