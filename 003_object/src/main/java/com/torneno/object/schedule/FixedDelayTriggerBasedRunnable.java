package com.torneno.object.schedule;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.PeriodicTrigger;

/**
 * A runnable scheduled with a fixed delay between the end of one run and the start of the next.
 */
public abstract class FixedDelayTriggerBasedRunnable implements TriggerBasedRunnable {
  /**
   * @return the delay in milliseconds.
   */
  protected abstract int getFixedDelay();

  /**
   * The first run is due at once; each later one counts from when the previous run completed.
   */
  @Override
  public final Trigger getTrigger() {
    return new PeriodicTrigger(getFixedDelay());
  }

  @Override
  public String toString() {
    return "FixedDelay: " + getFixedDelay();
  }
}
