/*
 * Part of the host start (a stand-in for the application server that hosts the program): the
 * program's configurations, as the host loads them, and the stand-ins' configurations.
 */
package com.torneno.host;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.config.EntityServicesSpringConfig;
import com.torneno.monitoring.config.MdoMetricsSpringConfig;
import com.torneno.object.action.ObjectActionSpringConfig;
import com.torneno.object.async.AsyncSpringConfig;
import com.torneno.object.quickapps.QuickAppsSpringConfig;
import com.torneno.object.schedule.ScheduleSpringConfig;
import com.torneno.object.test.TestRunSpringConfig;
import com.torneno.standin.content.ContentStandInSpringConfig;
import com.torneno.standin.directory.DirectoryStandInSpringConfig;
import com.torneno.standin.expression.ExpressionStandInSpringConfig;
import com.torneno.standin.ix.IxStandInSpringConfig;
import com.torneno.standin.process.ProcessStandInSpringConfig;
import com.torneno.standin.types.TypeStandInSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@Import({ObjectActionSpringConfig.class, TestRunSpringConfig.class, ScheduleSpringConfig.class, AsyncSpringConfig.class,
  QuickAppsSpringConfig.class, MdoMetricsSpringConfig.class, EntityServicesSpringConfig.class,
  DirectoryStandInSpringConfig.class, ContentStandInSpringConfig.class, ProcessStandInSpringConfig.class,
  TypeStandInSpringConfig.class, IxStandInSpringConfig.class, ExpressionStandInSpringConfig.class})
public class HostSpringConfig {

  @Bean
  public static ApplicationContextHolder applicationContextHolder() {
    return new ApplicationContextHolder();
  }

  /**
   * The host's scheduler threads for the program's scheduled runners. At shutdown a running task
   * finishes before the database goes away.
   */
  @Bean
  @DependsOn("sessionFactory")
  public ThreadPoolTaskScheduler taskScheduler() {
    ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
    scheduler.setWaitForTasksToCompleteOnShutdown(true);
    scheduler.setAwaitTerminationSeconds(10);
    return scheduler;
  }
}
