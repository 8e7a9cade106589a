package com.torneno.type.model;

import com.torneno.suiteapi.type.TypeService;

/**
 * Gives the repository of data type models that the data stores work from.
 */
public class DatatypeModelRepositoryProvider {
  private final DatatypeModelRepository repository;

  public DatatypeModelRepositoryProvider(TypeService typeService) {
    this.repository = new DatatypeModelRepository(typeService);
  }

  public DatatypeModelRepository get() {
    return repository;
  }
}
