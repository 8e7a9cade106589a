package com.torneno.object.locking;

/**
 * Interface for definitions which need lock validation during updates.
 */
public interface NeedsLockValidation {
  /**
   * True when updates to this definition must check the design object lock first.
   */
  boolean needsLockValidationOnUpdate();
}
