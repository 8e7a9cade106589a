/*
 * Base for scheduled runnables whose trigger comes from a cron expression supplied by the
 * subclass. The expression is read again on each call to getTrigger and toString.
 */
package com.torneno.object.schedule;

import java.util.TimeZone;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.CronTrigger;

public abstract class CronTriggerBasedRunnable implements TriggerBasedRunnable {
  /**
   * Must define a cron expression, evaluated in GMT; see {@link org.springframework.scheduling.support.CronSequenceGenerator}.
   */
  protected abstract String getCronExpression();

  @Override
  public final Trigger getTrigger() {
    // The GMT zone is fixed, so the schedule does not follow the server's local time zone.
    return new CronTrigger(getCronExpression(), TimeZone.getTimeZone("GMT"));
  }

  @Override
  public String toString() {
    return "CronExpression: " + getCronExpression();
  }
}
