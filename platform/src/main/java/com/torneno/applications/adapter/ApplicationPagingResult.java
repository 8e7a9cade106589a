/*
 * Holds one page of rows as passed in; the list is kept, not copied.
 */
package com.torneno.applications.adapter;

import java.util.List;

/**
 * One page of rows.
 */
public class ApplicationPagingResult<T> {
  private final List<T> results;

  public ApplicationPagingResult(List<T> results) {
    this.results = results;
  }

  public List<T> getResults() {
    return results;
  }
}
