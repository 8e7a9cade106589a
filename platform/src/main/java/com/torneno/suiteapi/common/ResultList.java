package com.torneno.suiteapi.common;

/**
 * The results of a batch call, with one result code per requested item.
 */
public class ResultList {
  private final Object[] results;
  private final Integer[] resultCodes;

  public ResultList(Object[] results, Integer[] resultCodes) {
    this.results = results;
    this.resultCodes = resultCodes;
  }

  public Object[] getResults() {
    return results;
  }

  public Integer[] getResultCodes() {
    return resultCodes;
  }
}
