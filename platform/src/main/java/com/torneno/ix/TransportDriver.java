package com.torneno.ix;

import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.services.ServiceContext;

/**
 * One run of moving objects for a user: what was moved (each object's local id by uuid), what
 * failed and the problems found.
 */
public abstract class TransportDriver {
  private final ServiceContext serviceContext;
  private final GlobalIdMapTypeMap<Object> transported = new GlobalIdMapTypeMap<>();
  private final GlobalIdMapTypeMap<TransportException> failed = new GlobalIdMapTypeMap<>();
  private final Diagnostics diagnostics = new Diagnostics();

  protected TransportDriver(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
  }

  public ServiceContext getServiceContext() {
    return serviceContext;
  }

  public GlobalIdMapTypeMap<Object> getTransported() {
    return transported;
  }

  public GlobalIdMapTypeMap<TransportException> getFailed() {
    return failed;
  }

  public Diagnostics getDiagnostics() {
    return diagnostics;
  }
}
