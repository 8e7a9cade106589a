package com.torneno.services.spring;

import com.torneno.services.ServiceContext;

/**
 * Gives the service context of the user the current thread runs as.
 */
public interface ServiceContextProvider {
  ServiceContext get();
}
