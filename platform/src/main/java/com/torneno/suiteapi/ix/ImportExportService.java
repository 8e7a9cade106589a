package com.torneno.suiteapi.ix;

/**
 * The platform's service for importing and exporting packages; the program calls none of its
 * operations, it only provides the bean.
 */
public interface ImportExportService {
}
