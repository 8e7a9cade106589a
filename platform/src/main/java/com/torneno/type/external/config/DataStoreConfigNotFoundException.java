package com.torneno.type.external.config;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * No data store configuration has the requested id or uuid.
 */
public class DataStoreConfigNotFoundException extends AppianException {
  private static final long serialVersionUID = 1L;

  public DataStoreConfigNotFoundException(Object idOrUuid) {
    super("No data store with the id or uuid " + idOrUuid);
  }
}
