/*
 * Opens a data store for a stored configuration by building a TeneoDataStore over the data type
 * model repository and a JDBC connection from the primary data source. getDataStore only
 * delegates, so callers that need the concrete type can call getTeneoDataStore without a cast.
 */
package com.torneno.type.external.teneoimpl;

import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.type.external.DataStore;
import com.torneno.type.external.DataStoreFactory;
import com.torneno.type.external.config.DataStoreConfigSecurityResolver;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.model.DatatypeModelRepository;

import java.sql.SQLException;

/**
 * Opens data stores whose entities are tables of the primary data source.
 */
public class TeneoDataStoreFactory implements DataStoreFactory {
  private final DatatypeModelRepository repository;

  public TeneoDataStoreFactory(DatatypeModelRepository repository) {
    this.repository = repository;
  }

  @Override
  public DataStore getDataStore(PersistedDataStoreConfig config, DataStoreConfigSecurityResolver securityResolver)
    throws AppianException {
    return getTeneoDataStore(config, securityResolver);
  }

  /**
   * Opens the data store, creating the tables of entities that have none.
   */
  public TeneoDataStore getTeneoDataStore(PersistedDataStoreConfig config,
    DataStoreConfigSecurityResolver securityResolver) throws AppianException {
    try {
      // Each call builds a new DataConfiguration and draws a fresh connection from its primary
      // data source; the connection passes to the store, and this method does not close it.
      return new TeneoDataStore(config, repository,
        new DataConfiguration().getPrimaryDataSourceManager().getDataSource().getConnection());
    } catch (SQLException e) {
      // A failure to get the connection is raised as an AppianException that names the store and
      // carries the SQLException as its cause.
      throw new AppianException("Cannot open the data store " + config.getName(), e);
    }
  }
}
