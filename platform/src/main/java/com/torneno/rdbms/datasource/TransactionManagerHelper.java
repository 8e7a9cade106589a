/*
 * Runs a Callable with the current Spring transaction suspended, then resumes that transaction,
 * whether the work returns or throws.
 */
package com.torneno.rdbms.datasource;

import com.torneno.common.config.ApplicationContextHolder;

import java.util.concurrent.Callable;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Runs work outside the current transaction, which is suspended meanwhile and resumed after.
 */
public final class TransactionManagerHelper {
  /**
   * Private, so the class is used only through its static method.
   */
  private TransactionManagerHelper() {
  }

  public static <T> T suspendCurrentTransactionAndRun(Callable<T> work) throws Exception {
    PlatformTransactionManager manager = ApplicationContextHolder.getBean(PlatformTransactionManager.class);
    // PROPAGATION_NOT_SUPPORTED suspends any active transaction, so the work runs without one and
    // its statements are not rolled back with the caller's.
    TransactionStatus suspended = manager.getTransaction(
      new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_NOT_SUPPORTED));
    try {
      return work.call();
    } finally {
      // Committing the status of this non-transactional scope resumes the suspended transaction.
      // It runs in finally, so an exception from the work still restores the caller's transaction
      // before propagating.
      manager.commit(suspended);
    }
  }
}
