/*
 * Holds a report's presentation as a serializable bean: its name, its description and an int
 * display type code. Because displayType is primitive, an unset value reads as 0; the name and
 * description start null.
 */
package com.torneno.suiteapi.process.analytics2;

import java.io.Serializable;

/**
 * How a process report shows: its name, description and display type.
 */
public class ReportDisplay implements Serializable {
  private static final long serialVersionUID = 1L;

  private String name;
  private String description;
  private int displayType;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getDisplayType() {
    return displayType;
  }

  public void setDisplayType(int displayType) {
    this.displayType = displayType;
  }
}
