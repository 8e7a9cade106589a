package com.torneno.ix;

import com.torneno.services.ServiceContext;

/**
 * An export run: the objects still to export, then what was exported and what failed.
 */
public class ExportDriver extends TransportDriver {
  private final LocalIdMap remaining = new LocalIdMap();

  public ExportDriver(ServiceContext serviceContext) {
    super(serviceContext);
  }

  public LocalIdMap getRemaining() {
    return remaining;
  }
}
