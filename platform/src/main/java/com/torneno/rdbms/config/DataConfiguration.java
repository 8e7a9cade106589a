package com.torneno.rdbms.config;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.rdbms.common.DataSourceManager;

/**
 * The platform's data configuration: which data source is the primary one.
 */
public class DataConfiguration {

  public DataSourceManager getPrimaryDataSourceManager() {
    return ApplicationContextHolder.getBean(DataSourceManager.class);
  }
}
