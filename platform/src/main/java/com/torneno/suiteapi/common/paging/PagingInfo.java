/*
 * Holds an immutable paging request. The three shorter constructors funnel into the list-taking
 * one, wrapping a single SortInfo, or none, in an ImmutableList. The sort list is never null after
 * construction, so callers can iterate it without a check.
 */
package com.torneno.suiteapi.common.paging;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Which page of a result to return: the start index, the batch size (-1 for all) and the sort.
 */
public class PagingInfo {
  private final int startIndex;
  private final int batchSize;
  private final List<SortInfo> sort;

  public PagingInfo(int startIndex, int batchSize) {
    this(startIndex, batchSize, ImmutableList.of());
  }

  public PagingInfo(int startIndex, int batchSize, SortInfo sort) {
    // ImmutableList.of rejects a null element with NullPointerException, so a null SortInfo fails
    // here, unlike a null list.
    this(startIndex, batchSize, ImmutableList.of(sort));
  }

  /**
   * For example, new PagingInfo(0, 25, "name", true) asks for rows 0 to 24 sorted on name
   * ascending.
   */
  public PagingInfo(int startIndex, int batchSize, String sortField, boolean ascending) {
    this(startIndex, batchSize, new SortInfo(sortField, ascending));
  }

  public PagingInfo(int startIndex, int batchSize, List<SortInfo> sort) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    // A null list becomes empty; a non-null list is kept as given, not copied, so later changes to
    // it show through getSort.
    this.sort = sort == null ? ImmutableList.of() : sort;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public List<SortInfo> getSort() {
    return sort;
  }

  @Override
  public String toString() {
    return "PagingInfo[" + startIndex + ", " + batchSize + ", " + sort + "]";
  }
}
