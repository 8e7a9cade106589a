package com.torneno.record.domain;

/**
 * A record type as read with its default filters, as its data is read through.
 */
public interface RecordTypeWithDefaultFilters extends RecordTypeTemplate {
}
