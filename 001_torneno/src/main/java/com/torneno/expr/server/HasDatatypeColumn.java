/*
 * Lets an object type reject column lists that might expose datatype references. An implementer
 * supplies the set of columns known to hold none, and the default methods check a plain column
 * list, or the projection of a query, against that set.
 */
package com.torneno.expr.server;

import com.torneno.common.query.Column;
import com.torneno.common.query.Query;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

public interface HasDatatypeColumn {
  final String COLUMN_MAY_REFERENCE_DATATYPE_MESSAGE = "Column content may contain a reference to a datatype.";
  final String QUERY_NOT_PROJECTION_MESSAGE = "Only projection queries are supported when querying objects that might reference datatypes.";
  ImmutableSet<String> getNonDatatypeColumns();

  default void throwExceptionIfColumnsContainDT(List<String> columns) {
    Preconditions.checkNotNull(columns);
    ImmutableSet<String> nonDatatypeColumns = getNonDatatypeColumns();
    Preconditions.checkNotNull(nonDatatypeColumns);
    for (String column : columns) {
      // Any column outside the set fails the whole call, so an empty set rejects every non-empty
      // list, while an empty column list always passes.
      if (!nonDatatypeColumns.contains(column)) {
        throw new IllegalArgumentException(COLUMN_MAY_REFERENCE_DATATYPE_MESSAGE);
      }
    }
  }

  default void throwExceptionIfQueryRefDTColumns(Query query) {
    if (!query.isProjection()) {
      throw new UnsupportedOperationException(QUERY_NOT_PROJECTION_MESSAGE);
    }
    List<Column> columns = query.getProjection().getColumns();
    List<String> columnNames = Lists.newArrayListWithExpectedSize(columns.size());
    for (Column col : columns) {
      columnNames.add(col.getField());
    }
    throwExceptionIfColumnsContainDT(columnNames);
  }
}
