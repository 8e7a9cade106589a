/*
 * Wires one data source into Hibernate, Liquibase and the DAOs. Hibernate's session factory
 * updates the schema from the mapped entities. Liquibase depends on that factory, so its changelog
 * runs only after those tables exist. All five DAOs share one DaoContext over the session factory,
 * and the transaction manager uses the same factory.
 */
package com.torneno.common.config;

import com.torneno.object.quickapps.backend.QuickAppDao;
import com.torneno.object.quickapps.backend.QuickAppDaoHbImpl;
import com.torneno.object.test.PersistedTestDataDao;
import com.torneno.object.test.PersistedTestDataDaoJpaImpl;
import com.torneno.object.test.runtime.PersistedTestResultDao;
import com.torneno.object.test.runtime.PersistedTestResultDaoJpaImpl;
import com.torneno.object.test.runtime.QueuedTestCaseDao;
import com.torneno.object.test.runtime.QueuedTestCaseDaoHbImpl;
import com.torneno.object.test.runtime.TestJobDao;
import com.torneno.object.test.runtime.TestJobDaoJpaImpl;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.security.user.service.UserService;

import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;

import liquibase.integration.spring.SpringLiquibase;

/**
 * The platform's persistence configuration, imported by the program's configurations that store
 * data: the program's database (its JDBC URL from the settings' "db.url"), which also keeps the
 * users of the primary data source, Hibernate over it with the schema made from the mapped
 * entities, Liquibase running the program's changelog, and the DAOs.
 */
@Configuration
public class AppianPersistenceSpringConfig {
  /**
   * The fallback when "db.url" is unset: an in-memory H2 database that DB_CLOSE_DELAY=-1 keeps
   * open while the JVM runs.
   */
  static final String DEFAULT_DB_URL = "jdbc:h2:mem:program;DB_CLOSE_DELAY=-1";

  @Bean
  public DataSource dataSource(@Qualifier("settings") Properties settings) {
    // Connects as "sa" with an empty password, which direct JDBC access must also use.
    DataSource dataSource = new DriverManagerDataSource(settings.getProperty("db.url", DEFAULT_DB_URL), "sa", "");
    // Has the user service keep users in this same data source.
    UserService.keepUsersIn(dataSource);
    return dataSource;
  }

  @Bean
  public SessionFactory sessionFactory(DataSource dataSource) {
    LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
    // Every mapped entity under com.torneno becomes part of the schema.
    builder.scanPackages("com.torneno");
    // "update" adds missing tables and columns and drops nothing.
    builder.setProperty("hibernate.hbm2ddl.auto", "update");
    // The dialect is always H2, whatever "db.url" names.
    builder.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
    return builder.buildSessionFactory();
  }

  @Bean
  public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
    return new HibernateTransactionManager(sessionFactory);
  }

  @Bean
  @DependsOn("sessionFactory")
  public SpringLiquibase liquibase(DataSource dataSource) {
    SpringLiquibase liquibase = new SpringLiquibase();
    liquibase.setDataSource(dataSource);
    liquibase.setChangeLog("classpath:com/torneno/object/db/changelog.xml");
    return liquibase;
  }

  @Bean
  public DaoContext daoContext(SessionFactory sessionFactory) {
    return new DaoContext(sessionFactory);
  }

  @Bean
  public PersistedTestDataDao persistedTestDataDao(DaoContext daoContext) {
    return new PersistedTestDataDaoJpaImpl(daoContext);
  }

  @Bean
  public TestJobDao testJobDao(DaoContext daoContext) {
    return new TestJobDaoJpaImpl(daoContext);
  }

  @Bean
  public QueuedTestCaseDao queuedTestCaseDao(DaoContext daoContext) {
    return new QueuedTestCaseDaoHbImpl(daoContext);
  }

  @Bean
  public PersistedTestResultDao persistedTestResultDao(DaoContext daoContext) {
    return new PersistedTestResultDaoJpaImpl(daoContext);
  }

  @Bean
  public QuickAppDao quickAppDao(DaoContext daoContext) {
    return new QuickAppDaoHbImpl(daoContext);
  }
}
