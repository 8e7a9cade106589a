package com.torneno.ix;

import com.torneno.services.ServiceContext;

/**
 * An import run: what was imported (each object's new local id by uuid) and what failed.
 */
public class ImportDriver extends TransportDriver {
  public ImportDriver(ServiceContext serviceContext) {
    super(serviceContext);
  }
}
