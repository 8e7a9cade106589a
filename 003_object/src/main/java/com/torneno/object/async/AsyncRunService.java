/*
 * Wraps a callable or runnable so that, when invoked through the Spring async proxy, it runs on
 * the async executor and its value or failure comes back through the returned Future.
 */
package com.torneno.object.async;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.ejb.AsyncResult;

import org.springframework.scheduling.annotation.Async;

/**
 * Runs callables and runnables through Spring's @Async support.
 */
public class AsyncRunService {

  @Async
  public <T> Future<T> runAsyncCallable(Callable<T> runnable) throws Exception {
    T result = runnable.call();
    return new AsyncResult<T>(result);
  }

  @Async
  public Future<Void> runAsyncRunnable(Runnable runnable) throws Exception {
    runnable.run();
    // A Void future carries null, which only signals that the runnable finished.
    return new AsyncResult<Void>(null);
  }
}
