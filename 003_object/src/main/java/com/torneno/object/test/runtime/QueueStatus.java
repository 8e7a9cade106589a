package com.torneno.object.test.runtime;

/**
 * The status of a queued test case
 */
public enum QueueStatus {
  /**
   * Cases are read as WAITING and switched to RUNNING when handed out.
   */
  WAITING,
  RUNNING;
}
