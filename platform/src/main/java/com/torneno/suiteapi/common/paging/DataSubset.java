package com.torneno.suiteapi.common.paging;

import java.util.List;

/**
 * The rows a data store query returned.
 *
 * @param <T> the row type
 * @param <K> the identifier type
 */
public class DataSubset<T, K> {
  private final List<T> data;

  public DataSubset(List<T> data) {
    this.data = data;
  }

  public List<T> getData() {
    return data;
  }
}
