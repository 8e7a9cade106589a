package com.torneno.suiteapi.content;

/**
 * The outcome of a content change: the ids of the versions it made.
 */
public class Approval {
  private final Long[] id;

  public Approval(Long[] id) {
    this.id = id;
  }

  public Long[] getId() {
    return id;
  }
}
