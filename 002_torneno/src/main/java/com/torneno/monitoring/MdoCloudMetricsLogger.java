/*
 * Writes each metric's column values as one INFO entry on the log4j logger named
 * com.torneno.mdo-internal.
 */
package com.torneno.monitoring;

import org.apache.log4j.Logger;

final class MdoCloudMetricsLogger
{
    private static final Logger LOGGER = Logger.getLogger("com.torneno.mdo-internal");

    private MdoCloudMetricsLogger()
    {
        //utility class
    }

    static void logCloudMetric(MdoCloudMetricStats adsMdoCloudMetricStats)
    {
        LOGGER.info(MdoCloudLogsMetrics.getStatsAsList(adsMdoCloudMetricStats));
    }

}
