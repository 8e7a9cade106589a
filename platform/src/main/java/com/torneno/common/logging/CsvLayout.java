/*
 * A log4j layout that writes each logging event as one CSV row. The row can start with an optional
 * timestamp column, followed by one column per element of a collection message or one column for
 * any other message. Values that contain a comma, a quote or a line break are quoted.
 */
package com.torneno.common.logging;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

/**
 * A log4j layout that writes each event as one CSV row. A message that is a collection gives one
 * column per element; the header row names the columns.
 */
public class CsvLayout extends Layout {
  private String columnNames = "";
  private boolean addTimestamp;

  public void setColumnNames(String columnNames) {
    this.columnNames = columnNames;
  }

  public void setAddTimestamp(boolean addTimestamp) {
    this.addTimestamp = addTimestamp;
  }

  @Override
  public String getHeader() {
    // With no column names set, the header is an empty first line.
    return columnNames + LINE_SEP;
  }

  @Override
  public String format(LoggingEvent event) {
    StringBuilder row = new StringBuilder();
    if (addTimestamp) {
      // A new formatter is made for each event because SimpleDateFormat is not thread-safe. The
      // timestamp always takes the first column.
      row.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(event.getTimeStamp())));
    }
    Object message = event.getMessage();
    // A message that is not a collection becomes a single column of its string form, so a null
    // message gives the text "null".
    Collection<?> columns = message instanceof Collection ? (Collection<?>) message : java.util.List.of(String.valueOf(message));
    boolean first = true;
    for (Object column : columns) {
      // A comma goes before every column except the first, unless the timestamp already fills the
      // first position.
      if (!first || addTimestamp) {
        row.append(',');
      }
      first = false;
      row.append(escape(column));
    }
    return row.append(LINE_SEP).toString();
  }

  private static String escape(Object column) {
    String value = column == null ? "" : String.valueOf(column);
    if (!StringUtils.containsAny(value, ",\"\r\n")) {
      return value;
    }
    // Inner quotes are doubled. For example, a"b becomes "a""b".
    return '"' + value.replace("\"", "\"\"") + '"';
  }

  @Override
  public boolean ignoresThrowable() {
    // Returning true tells log4j that this layout does not print the throwable, so the appender
    // writes the stack trace itself.
    return true;
  }

  @Override
  public void activateOptions() {
  }
}
