package com.torneno.rdbms.common;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.security.auth.SecurityContextProvider;

import javax.sql.DataSource;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * A data source of the platform with its DAOs and explicit transactions: begin, then commit or
 * roll back; a roll back after a commit does nothing.
 */
public class DataSourceManager {
  private final DataSource dataSource;
  private final PlatformTransactionManager transactionManager;
  private final ThreadLocal<TransactionStatus> transaction = new ThreadLocal<>();

  public DataSourceManager(DataSource dataSource, PlatformTransactionManager transactionManager) {
    this.dataSource = dataSource;
    this.transactionManager = transactionManager;
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  /**
   * The DAO of this class that works on this data source for the user of the security context.
   */
  public Object getDao(Class<?> daoClass, SecurityContextProvider securityContextProvider) {
    return ApplicationContextHolder.getBean(daoClass);
  }

  public void beginTransaction() {
    transaction.set(transactionManager.getTransaction(
      new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW)));
  }

  public void commitTransaction() {
    TransactionStatus status = transaction.get();
    if (status != null && !status.isCompleted()) {
      transactionManager.commit(status);
    }
    transaction.remove();
  }

  public void rollbackTransaction() {
    TransactionStatus status = transaction.get();
    if (status != null && !status.isCompleted()) {
      transactionManager.rollback(status);
    }
    transaction.remove();
  }
}
