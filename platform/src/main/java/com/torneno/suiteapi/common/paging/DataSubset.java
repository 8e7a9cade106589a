package com.torneno.suiteapi.common.paging;

import java.util.List;

/**
 * A page of the rows a data store query returned, with the query's total row count.
 *
 * @param <T> the row type
 * @param <K> the identifier type
 */
public class DataSubset<T, K> {
  private final List<T> data;
  private final int totalCount;

  public DataSubset(List<T> data, int totalCount) {
    this.data = data;
    this.totalCount = totalCount;
  }

  /**
   * The number of rows of the whole query, beyond this page.
   */
  public int getTotalCount() {
    return totalCount;
  }

  public List<T> getData() {
    return data;
  }
}
