/*
 * Provides the activity-history service as a lambda that writes one row per call into ix_activity,
 * a table it creates on first start.
 */
package com.torneno.ix.spring;

import com.torneno.ix.activity.IxActivityService;

import java.sql.Timestamp;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The import/export activity history, kept in the program's database (table ix_activity).
 */
@Configuration
public class IxActivitySpringConfig {
  @Bean
  public IxActivityService ixActivityService(DataSource dataSource) {
    JdbcTemplate jdbc = new JdbcTemplate(dataSource);
    // The statement runs once, when the bean is built, and "if not exists" leaves an existing
    // table and its rows as they are.
    jdbc.execute("create table if not exists ix_activity (at timestamp, username varchar(255), action varchar(20),"
      + " num_expected bigint, num_success bigint, package_name varchar(255), log_id bigint)");
    return info -> {
      // The clone is taken so that replacing the first slot does not change the caller's array.
      // The array must hold seven values in column order, starting with epoch milliseconds or
      // null.
      Object[] row = ((Object[]) info.value()).clone();
      row[0] = row[0] == null ? null : new Timestamp(((Number) row[0]).longValue());
      jdbc.update("insert into ix_activity values (?, ?, ?, ?, ?, ?, ?)", row);
    };
  }
}
