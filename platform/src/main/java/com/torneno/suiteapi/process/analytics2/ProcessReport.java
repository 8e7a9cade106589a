/*
 * Holds a report's id together with its ReportData and ReportDisplay parts, both kept by reference
 * and null until set. The class is serializable, so both parts must be too.
 */
package com.torneno.suiteapi.process.analytics2;

import java.io.Serializable;

/**
 * A process report: what it reads and how it shows.
 */
public class ProcessReport implements Serializable {
  private static final long serialVersionUID = 1L;

  private Long id;
  private ReportData data;
  private ReportDisplay display;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public ReportData getData() {
    return data;
  }

  public void setData(ReportData data) {
    this.data = data;
  }

  public ReportDisplay getDisplay() {
    return display;
  }

  public void setDisplay(ReportDisplay display) {
    this.display = display;
  }
}
