package com.torneno.suiteapi.process;

/**
 * A process as listed by the process analytics engine.
 */
public class ProcessSummary {
  public static final int SORT_BY_PROCESS_ID = 0;

  private final Long id;

  public ProcessSummary(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }
}
