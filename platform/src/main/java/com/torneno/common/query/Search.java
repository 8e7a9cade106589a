/*
 * Holds the keywords of one keyword search as a criteria value; two searches are equal, and hash
 * alike, when their query strings are equal, null included.
 */
package com.torneno.common.query;

import java.util.Objects;

/**
 * A keyword search, matched against object names.
 */
public class Search implements Criteria {
  private final String query;

  public Search(String query) {
    this.query = query;
  }

  public String getQuery() {
    return query;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Search && Objects.equals(query, ((Search) o).query);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(query);
  }

  @Override
  public String toString() {
    return "search[" + query + "]";
  }
}
