/*
 * Defines the CSV shape of cloud metric log lines. The enum fixes the column labels and their
 * order, Layout writes them as a header after a Timestamp column, and getStatsAsList emits one row
 * value per column in that same order.
 */
package com.torneno.monitoring;

import com.torneno.common.logging.CsvLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class MdoCloudLogsMetrics {
    private MdoCloudLogsMetrics()
    {
    }

    public enum AdsMdoCloudStatColumn
    {
        /**
         * Declaration order is column order for both header and row, so reordering constants moves
         * header and data together.
         */
        THREAD_ID("ThreadId"),
        OBJECT_TYPE_NAME("Object Type"),
        OPERATION_NAME("Operation"),
        STACKTRACE("Message");

        private String label;

        AdsMdoCloudStatColumn(String label)
        {
            this.label = label;
        }

        public String getColumnName()
        {
            return label;
        }
    }

    public static class Layout extends CsvLayout {
        public Layout() {
            List<String> columns = new ArrayList<>();
            columns.add("Timestamp");
            for (AdsMdoCloudStatColumn column : AdsMdoCloudStatColumn.values())
            {
                columns.add(column.getColumnName());
            }
            setColumnNames(StringUtils.join(columns, ","));
            // getStatsAsList produces no timestamp; the layout is set to add one to fill the
            // leading Timestamp column.
            setAddTimestamp(true);
        }
    }

    public static List<Object> getStatsAsList(MdoCloudMetricStats stats)
    {
        List<Object> dataList = new ArrayList<>();
        for(AdsMdoCloudStatColumn column: AdsMdoCloudStatColumn.values())
        {
            dataList.add(getDataForColumn(stats, column));
        }
        return dataList;
    }

    private static Object getDataForColumn(MdoCloudMetricStats stats, AdsMdoCloudStatColumn column)
    {
        switch(column)
        {
            case OBJECT_TYPE_NAME:
                return stats.getObjectTypeName();
            case OPERATION_NAME:
                return stats.getOperationName();
            case STACKTRACE:
                return stats.getMessage();
            case THREAD_ID:
                // The id is that of the thread doing the logging, not a value stored in the stats.
                return Thread.currentThread().getId();
            default:
                return null;
        }
    }
}
