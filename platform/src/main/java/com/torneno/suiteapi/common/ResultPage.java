package com.torneno.suiteapi.common;

import com.google.common.collect.ObjectArrays;

/**
 * One page of results, with the number of items available in all pages and the ids that failed
 * with their codes. The results array keeps the element type of the first array added.
 */
public class ResultPage {
  private Object[] results = new Object[0];
  private int availableItems;
  private Long[] failedIds = new Long[0];
  private Integer[] codesForFailedIds = new Integer[0];

  @SuppressWarnings("unchecked")
  public void addResults(Object[] more) {
    results = results.length == 0 ? more
        : ObjectArrays.concat(results, more, (Class<Object>) results.getClass().getComponentType());
  }

  public Object[] getResults() {
    return results;
  }

  public int getAvailableItems() {
    return availableItems;
  }

  public void setAvailableItems(int availableItems) {
    this.availableItems = availableItems;
  }

  public Long[] getFailedIds() {
    return failedIds;
  }

  public void setFailedIds(Long[] failedIds) {
    this.failedIds = failedIds;
  }

  public Integer[] getCodesForFailedIds() {
    return codesForFailedIds;
  }

  public void setCodesForFailedIds(Integer[] codesForFailedIds) {
    this.codesForFailedIds = codesForFailedIds;
  }
}
