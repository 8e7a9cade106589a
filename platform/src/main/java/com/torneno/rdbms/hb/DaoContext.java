package com.torneno.rdbms.hb;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * What a Hibernate DAO works in: the session factory and the session of the current transaction.
 */
public class DaoContext {
  private final SessionFactory sessionFactory;

  public DaoContext(SessionFactory sessionFactory) {
    this.sessionFactory = sessionFactory;
  }

  public Session getSession() {
    return sessionFactory.getCurrentSession();
  }
}
