package com.torneno.applications.adapter;

import java.util.Comparator;

/**
 * How a page of application objects is sorted: by type, then by id.
 */
public class SortConfig {
  public Comparator<ApplicationAssociatedObject> getComparator() {
    return Comparator.comparing(ApplicationAssociatedObject::getType).thenComparing(ApplicationAssociatedObject::getId);
  }
}
