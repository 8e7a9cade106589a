package com.torneno.suiteapi.process;

/**
 * The definition of a kind of process node (start, end, task, ...), found by its local id.
 */
public class ActivityClassSchema {
  private final String localId;
  private final String name;

  public ActivityClassSchema(String localId, String name) {
    this.localId = localId;
    this.name = name;
  }

  public String getLocalId() {
    return localId;
  }

  public String getName() {
    return name;
  }
}
