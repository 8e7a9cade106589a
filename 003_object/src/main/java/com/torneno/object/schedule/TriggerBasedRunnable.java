package com.torneno.object.schedule;

import org.springframework.scheduling.Trigger;

/**
 * Keys must be unique across a scheduler's runnables. The scheduler itself adds one keyed
 * scheduler-status.
 */
public interface TriggerBasedRunnable extends Runnable{
  /**
   * @return the trigger of the runnable.
   */
  Trigger getTrigger();

  /**
   * Does the actual work for this runnable.
   */
  @Override
  void run();

  /**
   * Based on if this method returns true or false, it will call or skip {@link #run()}.
   * @return true or false if the {@link #run()} should be called.
   */
  boolean shouldRun();

  /**
   * Must be a unique key identifying for the runnable within the set configured for the {@link TriggerBasedScheduler}.
   * @return The key identifying the Runnable.
   */
  String getKey();
}
