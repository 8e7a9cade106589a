package com.torneno.tempo.util;

import java.util.concurrent.Callable;

/**
 * Carries method timing over to work handed to other threads.
 */
public final class PerformanceLogFilter {
  private PerformanceLogFilter() {
  }

  /**
   * Wraps the callable so that the thread running it times it as a method of its own.
   */
  public static <T> Callable<T> linkTimingServicesInCallable(Callable<T> callable) {
    return () -> {
      FeatureContext.beginMethod(callable.getClass(), "call");
      try {
        return callable.call();
      } finally {
        FeatureContext.endMethod();
      }
    };
  }
}
