package com.torneno.suiteapi.process;

/**
 * A flow between two process nodes, which it names by their gui ids.
 */
public class Connection {
  private Long guiId;
  private Long startNodeGuiId;
  private Long endNodeGuiId;

  public void setGuiId(Long guiId) {
    this.guiId = guiId;
  }

  public void setStartNodeGuiId(Long startNodeGuiId) {
    this.startNodeGuiId = startNodeGuiId;
  }

  public void setEndNodeGuiId(Long endNodeGuiId) {
    this.endNodeGuiId = endNodeGuiId;
  }
}
