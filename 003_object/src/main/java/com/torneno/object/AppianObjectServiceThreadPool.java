package com.torneno.object;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lazily creates a shared fixed-size thread pool for object service queries.
 * The pool is created again if it has been shut down.
 */
public final class AppianObjectServiceThreadPool {
  private static final AppianThreadFactory appianThreadFactory = new AppianThreadFactory("AppianObjectServiceThreadPool");
  private static volatile ExecutorService executorServicePool;

  private AppianObjectServiceThreadPool(){}

  /**
   * The outer check avoids locking once a live pool exists. The inner check stops two threads that
   * both saw no pool from each creating one. Later calls with a different count receive the
   * existing pool unchanged.
   */
  public static ExecutorService getExecutorServicePool(int count) {
    if (executorServicePool == null || executorServicePool.isShutdown()) {
      synchronized (AppianObjectServiceThreadPool.class) {
        if (executorServicePool == null || executorServicePool.isShutdown()) {
          executorServicePool = Executors.newFixedThreadPool(count, appianThreadFactory);
        }
      }
    }
    return executorServicePool;
  }
}
