package com.torneno.object.schedule;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;

public abstract class FixedRateTriggerBasedRunnable implements TriggerBasedRunnable {
  /**
   * The number of milliseconds between the start of each task.
   * @return int rate.
   */
  protected abstract int getFixedRate();

  @Override
  public final Trigger getTrigger() {
    // The next time counts from the last scheduled time, not from when the run finished. With a
    // rate of 60000 and a last scheduled time of 12:00:00, the next run is at 12:01:00.
    return triggerContext -> {
      Calendar nextExecutionTime = new GregorianCalendar();
      //Trigger context returns null the first time, so the current time is used instead.
      Date lastScheduledTime = triggerContext.lastScheduledExecutionTime();
      nextExecutionTime.setTime(lastScheduledTime != null ? lastScheduledTime : new Date());
      nextExecutionTime.add(Calendar.MILLISECOND, getFixedRate());
      return nextExecutionTime.getTime();
    };
  }

  @Override
  public String toString() {
    return "FixedRate: " + getFixedRate();
  }
}
