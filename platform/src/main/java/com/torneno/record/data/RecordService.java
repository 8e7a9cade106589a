package com.torneno.record.data;

import com.torneno.record.domain.RecordTypeWithDefaultFilters;

/**
 * Reads the records of record types.
 */
public interface RecordService {

  DataAccessor getDataAccessor(RecordTypeWithDefaultFilters recordType);

  /**
   * Reads the records of one record type from its source.
   */
  interface DataAccessor {
    /**
     * @return the type id of the field that identifies a record
     */
    Long getIdentifierFieldTypeId();
  }
}
