/*
 * Holds one sort key, a field name with a direction, fixed when the object is built.
 */
package com.torneno.suiteapi.common.paging;

/**
 * Sorting on one field, ascending or descending.
 */
public class SortInfo {
  private final String field;
  private final boolean ascending;

  public SortInfo(String field, boolean ascending) {
    this.field = field;
    this.ascending = ascending;
  }

  public String getField() {
    return field;
  }

  public boolean isAscending() {
    return ascending;
  }

  @Override
  public String toString() {
    // For field "name" with ascending false this gives "name desc". A null field prints as "null
    // asc" or "null desc".
    return field + (ascending ? " asc" : " desc");
  }
}
