/*
 * Opens a DataStore for a stored configuration, with the security resolver deciding whose
 * privileges apply; failures surface as AppianException.
 */
package com.torneno.type.external;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.type.external.config.DataStoreConfigSecurityResolver;
import com.torneno.type.external.config.PersistedDataStoreConfig;

/**
 * Opens data stores for stored configurations.
 */
public interface DataStoreFactory {
  DataStore getDataStore(PersistedDataStoreConfig config, DataStoreConfigSecurityResolver securityResolver)
    throws AppianException;
}
