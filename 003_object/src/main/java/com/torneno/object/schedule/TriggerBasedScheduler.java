/*
 * Scheduler that registers every runnable with Spring under its own trigger. Each runnable is
 * wrapped so that every firing first asks shouldRun and records whether the runnable ran. A map
 * keyed by the runnables' keys is built once in the constructor and then read when tasks are
 * configured and when status is queried. A status-logger runnable is always added to that map.
 * Each wrapper holds a trigger wrapper that remembers the last next-execution time it returned, so
 * toString can report the last run, the next run and the status for every key.
 */
package com.torneno.object.schedule;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.config.TriggerTask;

/**
 * Wrapper to provide additional checks about invoking a runnable.
 */
public class TriggerBasedScheduler implements SchedulingConfigurer {
  private static Logger LOG = Logger.getLogger(TriggerBasedScheduler.class);
  private final Map<String, RunnableWrapper> keyToScheduledItemMap;

  public TriggerBasedScheduler(final List<TriggerBasedRunnable> scheduledItems) {
    // Each key maps to a wrapper, which builds its trigger wrapper straight away from the
    // runnable's getTrigger.
    this.keyToScheduledItemMap = scheduledItems.stream().collect(Collectors.toMap(
      TriggerBasedRunnable::getKey,
      RunnableWrapper::new));

    // Ensure that all keys are unique. Collectors.toMap throws an IllegalStateException when trying to put a key that is already in the map.
    if (keyToScheduledItemMap.size() != scheduledItems.size()){
      final List<String> keys = scheduledItems.stream().map(TriggerBasedRunnable::getKey).collect(Collectors.toList());
      throw new IllegalArgumentException("Scheduled Items must have unique keys. Instead received: " + keys);
    }

    // The status logger is added after the uniqueness check. Its key is put into the map, so it
    // replaces any supplied runnable using the same key.
    final SchedulerStatusLoggerRunnable statusRunnable = new SchedulerStatusLoggerRunnable(this);
    keyToScheduledItemMap.put(statusRunnable.getKey(), new RunnableWrapper(statusRunnable));
  }

  public Set<String> getStarted(){
    return getKeysForStatus(Status.RUNNING);
  }

  public Set<String> getStopped(){
    return getKeysForStatus(Status.STOPPED);
  }

  /**
   * Every wrapper's current status is checked against the given status, and the matching keys are
   * returned as a set.
   */
  private Set<String> getKeysForStatus(Status status){
    return keyToScheduledItemMap.entrySet()
      .stream()
      .filter(x -> x.getValue().getStatus() == status)
      .map(Map.Entry::getKey)
      .collect(Collectors.toSet());
  }

  /**
   * Spring calls this during scheduling setup, and it registers one trigger task per map entry,
   * including the status logger.
   */
  @Override public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
    keyToScheduledItemMap.values().forEach(x -> taskRegistrar.addTriggerTask(wrapConfigurableScheduleItemInTriggerTask(x)));
  }

  /**
   * The status logger prints this text, one line per key.
   */
  @Override public String toString(){
    return keyToScheduledItemMap.entrySet().stream().map(x -> x.getKey() + ": " + x.getValue().toString()).collect(Collectors.joining("\n"));
  }

  private TriggerTask wrapConfigurableScheduleItemInTriggerTask(RunnableWrapper runnableWrapper) {
    // The task body is runIfShouldRun rather than the runnable itself. A skipped firing therefore
    // still lets the trigger compute the next time, and the schedule continues.
    return new TriggerTask(runnableWrapper::runIfShouldRun, runnableWrapper.getTrigger());
  }

  private enum Status {
    RUNNING, STOPPED
  }

  /**
   * Wrapper for the runnable TriggerBased runnable. Runs the runnable only if the runnables shouldRun method returns true.
   * The schedule will be continue at it regular rate.
   */
  private static final class RunnableWrapper{
    private final TriggerBasedRunnable runnable;
    private final TriggerWrapper triggerWrapper;

    /**
     * Status starts as RUNNING. A first firing that is skipped therefore logs a stop message,
     * while a first firing that runs logs nothing.
     */
    private Status status = Status.RUNNING;
    private Date lastRun;

    RunnableWrapper(TriggerBasedRunnable runnable){
      this.runnable = runnable;
      this.triggerWrapper = new TriggerWrapper(runnable.getTrigger());
    }

    void runIfShouldRun(){
      boolean shouldRun = runnable.shouldRun();
      if (shouldRun){
        // lastRun is set before run is called, so it records the start time of the latest run.
        lastRun = new Date();
        if (status != Status.RUNNING){
          if (LOG.isDebugEnabled()){
            LOG.debug("Start running scheduled thread " + runnable.getKey());
          }
        }

        // A message is logged only on a change between RUNNING and STOPPED, and the status is
        // updated afterward.
        status = Status.RUNNING;
        runnable.run();
      }else{
        if(status != Status.STOPPED){
          if (LOG.isDebugEnabled()){
            LOG.debug("Stop running scheduled thread " + runnable.getKey());
          }
        }

        status = Status.STOPPED;
      }

      if (LOG.isTraceEnabled()){
        LOG.trace("Status of thread " + runnable.getKey() + ": " + status);
      }
    }

    public Trigger getTrigger() {
      return triggerWrapper;
    }

    Status getStatus(){
      return status;
    }

    @Override public String toString() {
      StringBuilder sb = new StringBuilder();
      // Next Run shows the last value the trigger returned and is null until Spring first asks for
      // an execution time.
      sb.append("Status [").append(getStatus()).append("]")
        .append(" Last Run[").append(lastRun).append("]")
        .append(" Next Run [").append(triggerWrapper.getLastReturnedExecutionTime()).append("]")
        .append(" ")
        .append(runnable);
      return sb.toString();
    }
  }

  /**
   * Trigger wrapper to keep track of the last execution time it returned.
   */
  private static final class TriggerWrapper implements Trigger{
    private final Trigger wrappedTrigger;
    private Date lastReturnedExecutionTime = null;

    private TriggerWrapper(Trigger wrappedTrigger) {
      this.wrappedTrigger = wrappedTrigger;
    }

    public Date getLastReturnedExecutionTime() {
      return lastReturnedExecutionTime;
    }

    @Override public Date nextExecutionTime(TriggerContext triggerContext) {
      // The value is stored before it is returned, so toString can report when the next firing is
      // scheduled.
      lastReturnedExecutionTime = wrappedTrigger.nextExecutionTime(triggerContext);
      return lastReturnedExecutionTime;
    }
  }
}
