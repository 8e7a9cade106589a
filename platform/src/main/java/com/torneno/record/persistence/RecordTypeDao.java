package com.torneno.record.persistence;

/**
 * Stores record types.
 */
public interface RecordTypeDao {
  /**
   * How much of a record type a read loads.
   */
  enum View {
    Summary, Template, WithDefaultFilters
  }
}
