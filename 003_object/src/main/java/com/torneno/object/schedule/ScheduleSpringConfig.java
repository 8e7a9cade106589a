/*
 * Spring configuration that turns on scheduling and registers one scheduler bean fed with every
 * runnable bean found in the context.
 */
package com.torneno.object.schedule;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
public class ScheduleSpringConfig {
  @Bean
  public TriggerBasedScheduler testDataScheduler(Optional<List<TriggerBasedRunnable>> runnables) {
    // With no runnable beans, the Optional is empty and an empty list is passed. The scheduler
    // still adds its own status logger.
    return new TriggerBasedScheduler(runnables.orElse(Lists.newArrayList()));
  }
}
