package com.torneno.applications.adapter;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Which page of application objects to give and in what order.
 */
public class ApplicationPagingConfig {
  private final int startIndex;
  private final int batchSize;
  private final SortConfig sortConfig;

  /**
   * @param batchSize the most rows to give, or -1 for all
   */
  public ApplicationPagingConfig(int startIndex, int batchSize, SortConfig sortConfig) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    this.sortConfig = sortConfig;
  }

  /** Sorts the rows and gives this page of them. */
  public ApplicationPagingResult<ApplicationAssociatedObject> page(List<ApplicationAssociatedObject> rows) {
    return new ApplicationPagingResult<>(rows.stream().sorted(sortConfig.getComparator()).skip(startIndex)
      .limit(batchSize < 0 ? Long.MAX_VALUE : batchSize).collect(Collectors.toList()));
  }
}
