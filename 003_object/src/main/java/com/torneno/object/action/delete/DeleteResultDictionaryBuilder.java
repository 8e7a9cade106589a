/*
 * Fluent builder that turns delete counters and failure lists into a Dictionary with six fixed
 * keys; ConsolidatedDeleteResult.toDictionary uses it. Each setter stores its argument and returns
 * the builder, so the calls can be chained in any order before build.
 */
package com.torneno.object.action.delete;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.List;

public final class DeleteResultDictionaryBuilder {

  /**
   * These keys become the field names of the resulting Dictionary, so renaming one changes what
   * readers of the result see.
   */
  private static final String NUM_OBJECTS = "numObjects"; 
  private static final String NUM_DELETED = "numDeleted";
  private static final String NUM_ERRORS = "numErrors";
  private static final String FAILED_IDS = "failedIds";
  private static final String FAILED_MESSAGES = "failedMessages";
  private static final String FAILED_STATUS_CODES = "failedStatusCodes";
  /**
   * The counters default to 0 when their setter is not called.
   */
  private int numObjects;
  private int numDeleted;
  private int numErrors;
  /**
   * The lists have no default, so all three must be set before build.
   */
  private List<Integer> failedIds;
  private List<String> failedMessages;
  private List<Integer> failedStatusCodes;

  private DeleteResultDictionaryBuilder() {}

  public static DeleteResultDictionaryBuilder builder() {
    return new DeleteResultDictionaryBuilder();
  }

  public DeleteResultDictionaryBuilder numObjects(int numObjects) {
    this.numObjects = numObjects;
    return this;
  }

  public DeleteResultDictionaryBuilder numDeleted(int numDeleted) {
    this.numDeleted = numDeleted;
    return this;
  }

  public DeleteResultDictionaryBuilder numErrors(int numErrors) {
    this.numErrors = numErrors;
    return this;
  }

  public DeleteResultDictionaryBuilder failedIds(List<Integer> failedIds) {
    this.failedIds = failedIds;
    return this;
  }

  public DeleteResultDictionaryBuilder failedMessages(List<String> failedMessages) {
    this.failedMessages = failedMessages;
    return this;
  }

  public DeleteResultDictionaryBuilder failedStatusCodes(List<Integer> failedStatusCodes) {
    this.failedStatusCodes = failedStatusCodes;
    return this;
  }

  public Dictionary build() {
    // Keys and values are paired by position, so the two arrays must keep the same order. Each
    // list is copied into an array and wrapped as a list value, and a null list makes toArray
    // throw NullPointerException. For example, numObjects 3, numDeleted 2 and numErrors 1 with
    // failedIds [7] yield failedIds as a one-element integer list.
    return new Dictionary(new String[] { NUM_OBJECTS, NUM_DELETED, NUM_ERRORS,
        FAILED_IDS, FAILED_MESSAGES, FAILED_STATUS_CODES }, new Value[] {
            Type.INTEGER.valueOf(numObjects),
            Type.INTEGER.valueOf(numDeleted),
            Type.INTEGER.valueOf(numErrors),
            Type.LIST_OF_INTEGER.valueOf(failedIds.toArray(new Integer[failedIds.size()])),
            Type.LIST_OF_STRING.valueOf(failedMessages.toArray(new String[failedMessages.size()])),
            Type.LIST_OF_INTEGER.valueOf(failedStatusCodes.toArray(new Integer[failedStatusCodes.size()]))
        });
  }
}
