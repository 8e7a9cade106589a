package com.torneno.process.expression;

import com.torneno.services.ServiceContext;

/**
 * Finds the service that implements an interface, optionally by name, for a service context.
 */
public interface ServiceMatch {
  <T> T findServiceMatch(ServiceContext serviceContext, Class<T> serviceInterface);

  <T> T findServiceMatch(ServiceContext serviceContext, String name, Class<T> serviceInterface);
}
