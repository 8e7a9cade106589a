/*
 * Turns on Spring's @Async handling and supplies the executor for async calls, a handler that logs
 * uncaught async failures with the failing method, and the AsyncRunService bean. Building that
 * bean here is what lets its @Async methods be proxied.
 */
package com.torneno.object.async;

import java.util.concurrent.Executor;

import org.apache.log4j.Logger;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.DefaultManagedTaskExecutor;

@Configuration
@EnableAsync
public class AsyncSpringConfig implements AsyncConfigurer {

  private static final Logger LOG = Logger.getLogger(AsyncSpringConfig.class);

  @Override
  public Executor getAsyncExecutor() {
    DefaultManagedTaskExecutor defaultManagedTaskExecutor = new DefaultManagedTaskExecutor();

    // The guard skips building the executor description when debug logging is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug("Executor: " + defaultManagedTaskExecutor.getConcurrentExecutor().toString());
    }

    return defaultManagedTaskExecutor;
  }

  @Override
  public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
    // Spring uses this handler only for failures from async methods that return no Future; for
    // methods returning a Future, the failure is delivered through that Future.
    return (ex, method, params) -> LOG.error(String.format("Unexpected error occurred invoking async method '%s'.", method), ex);
  }

  @Bean
  public AsyncRunService asyncRunService() {
    return new AsyncRunService();
  }
}
