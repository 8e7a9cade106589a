package com.torneno.suiteapi.process;

/**
 * The priority processes of a process model start with.
 */
public class Priority {
  private final int level;

  public Priority(int level) {
    this.level = level;
  }

  public int getLevel() {
    return level;
  }
}
