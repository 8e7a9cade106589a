/*
 * Collects the outcome of each object's delete into counters and three parallel failure lists,
 * then turns them into a Dictionary through DeleteResultDictionaryBuilder. Create it with
 * getWithExpectedSize, feed it with addResult, addResults and addCodesForFailedIds in any order,
 * and call toDictionary last. The lists are handed to the builder directly.
 */
package com.torneno.object.action.delete;

import com.torneno.core.data.Dictionary;
import com.google.common.collect.Lists;

import java.util.List;

public final class ConsolidatedDeleteResult {

  private int numObjects = 0;
  private int numDeleted = 0;
  private int numErrors = 0;
  private List<Integer> failedIdsInts;
  private List<String> failedMessages;
  private List<Integer> failedStatusCodes;

  private ConsolidatedDeleteResult(List<Integer> failedIdsInts, List<String> failedMessages, List<Integer> failedStatusCodes) {
    this.failedIdsInts = failedIdsInts;
    this.failedMessages = failedMessages;
    this.failedStatusCodes = failedStatusCodes;
  }

  /**
   * Creates a new {@link ConsolidatedDeleteResult} with preallocated lists.
   * @param expectedSize
   * @return a new {@link ConsolidatedDeleteResult}
   */
  public static ConsolidatedDeleteResult getWithExpectedSize(int expectedSize) {
    List<Integer> failedIdsInts = Lists.newArrayListWithExpectedSize(expectedSize); 
    List<String> failedMessages = Lists.newArrayListWithExpectedSize(expectedSize); 
    List<Integer> failedStatusCodes = Lists.newArrayListWithExpectedSize(expectedSize); 
    return new ConsolidatedDeleteResult(failedIdsInts, failedMessages, failedStatusCodes);
  }

  public void addResult(DeleteResult result) {
    int statusCode = result.getStatusCode();
    // Codes 0 (success) and 2 (object not found) both count as deleted, so a missing object adds
    // nothing to the failure lists. Every other code, including -1 and 4, counts as an error.
    if (statusCode == 0 || statusCode == 2) {
      numDeleted++;
    } else {
      numErrors++;
      // The three lists grow together, so index i in each describes the same failed object; the
      // Long id is narrowed with intValue.
      failedIdsInts.add(result.getDeleteObjectId().intValue());
      failedMessages.add(result.getErrorMessage());
      failedStatusCodes.add(statusCode);
    }
    numObjects++;
  }

  public void addResults(List<DeleteResult> resultList) {
    for (DeleteResult result : resultList) {
      this.addResult(result);
    }
  }

  /**
   * Only the counters change here: code 1 is an error and any other code counts as deleted, and no
   * ids or messages are recorded. For example, [1, 0, 1] adds 2 errors, 1 deleted and 3 objects.
   */
  public void addCodesForFailedIds(List<Integer> codesForFailedIds) {
    for (int i = 0; i < codesForFailedIds.size(); i++) {
      if (codesForFailedIds.get(i) == 1) {
        numErrors++;
      } else {
        numDeleted++;
      }
      numObjects++;
    }
  }

  public Dictionary toDictionary() {
    return DeleteResultDictionaryBuilder.builder()
        .numObjects(numObjects)
        .numDeleted(numDeleted)
        .numErrors(numErrors)
        .failedIds(failedIdsInts)
        .failedMessages(failedMessages)
        .failedStatusCodes(failedStatusCodes)
        .build();
  }

  public int getNumObjects() {
    return numObjects;
  }

  public int getNumErrors() {
    return numErrors;
  }

  public int getNumDeleted() {
    return numDeleted;
  }

}
