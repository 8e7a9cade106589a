/*
 * Debug helper that the scheduler adds to itself. It dumps the scheduler's per-key status on a
 * fixed delay, but only while debug logging is on.
 */
package com.torneno.object.schedule;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

class SchedulerStatusLoggerRunnable extends FixedDelayTriggerBasedRunnable{

  public static final String KEY = "scheduler-status";

  private static final Logger LOG = Logger.getLogger(SchedulerStatusLoggerRunnable.class);
  private final TriggerBasedScheduler triggerBasedScheduler;

  public SchedulerStatusLoggerRunnable(TriggerBasedScheduler triggerBasedScheduler) {
    this.triggerBasedScheduler = triggerBasedScheduler;
  }

  @Override
  protected int getFixedDelay() {
    // Ten seconds converted to milliseconds gives a delay of 10000.
    return (int) TimeUnit.SECONDS.toMillis(10);
  }

  @Override
  public void run() {
    LOG.debug("Scheduler Status:\n" + triggerBasedScheduler.toString() + "\n");
  }

  @Override
  public boolean shouldRun() {
    // When debug is off, the trigger keeps firing, but the scheduler marks this entry STOPPED and
    // skips run.
    return LOG.isDebugEnabled();
  }

  @Override
  public String getKey() {
    return KEY;
  }
}
