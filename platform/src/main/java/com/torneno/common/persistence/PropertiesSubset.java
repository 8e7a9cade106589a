package com.torneno.common.persistence;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One page of query rows, each row holding the requested columns in order, and the number of
 * rows on all pages.
 */
public class PropertiesSubset {
  private final List<Object[]> results;
  private final int totalCount;

  public PropertiesSubset(List<Object[]> results, int totalCount) {
    this.results = ImmutableList.copyOf(results);
    this.totalCount = totalCount;
  }

  public List<Object[]> getResults() {
    return results;
  }

  public int getTotalCount() {
    return totalCount;
  }

  /**
   * The values of one column, in row order.
   */
  public <T> List<T> getColumnValuesByIndex(int index) {
    List<T> values = new ArrayList<>(results.size());
    for (Object[] row : results) {
      values.add((T) row[index]);
    }
    return values;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PropertiesSubset)) {
      return false;
    }
    PropertiesSubset other = (PropertiesSubset) o;
    return totalCount == other.totalCount && Arrays.deepEquals(results.toArray(), other.results.toArray());
  }

  @Override
  public int hashCode() {
    return Arrays.deepHashCode(results.toArray()) * 31 + totalCount;
  }
}
