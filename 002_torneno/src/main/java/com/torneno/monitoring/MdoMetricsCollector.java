/*
 * Process-wide Prometheus collector that times MDO security, create, update, delete and read
 * calls. Each operation has a latency histogram labeled by object type and status. The histograms
 * sit in a static array indexed by metric id, so recordMetric can pick one from an MdoMetricName.
 * After each observation, a log wrapper optionally writes the duration in milliseconds to the
 * cloud metrics log.
 */
package com.torneno.monitoring;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.features.FeatureToggleClient;
import com.torneno.monitoring.prometheus.common.ServiceMetricsCollector;

import io.prometheus.client.Histogram;

import org.apache.log4j.Logger;

public class MdoMetricsCollector extends ServiceMetricsCollector
{
    public static final String MDO_SUBSYSTEM = "mdo";
    /**
     * Bucket bounds are in seconds, matching the seconds that recordMetric observes; a 1.25 s call
     * lands only above the 1.0 bucket.
     */
    private static final double[] MDO_BUCKETS = {0.1, 0.5, 1.0};
    private static MdoMetricsCollector singleton = null;

    private final Histogram securityMetrics = buildHistogram(
            MdoMetricName.SECURITY.getMetricName(),
            "Latency of calls to just secure sites",
            MDO_BUCKETS, new String[] {"type", "status"});

    private final Histogram createMetrics = buildHistogram(
            MdoMetricName.CREATE.getMetricName(),
            "Latency of calls to create sites",
            MDO_BUCKETS, new String[] {"type", "status"});

    private final Histogram updateMetrics = buildHistogram(
            MdoMetricName.UPDATE.getMetricName(),
            "Latency of calls to update sites",
            MDO_BUCKETS, new String[] {"type", "status"});

    private final Histogram deleteMetrics = buildHistogram(
            MdoMetricName.DELETE.getMetricName(),
            "Latency of calls to delete sites",
            MDO_BUCKETS, new String[] {"type", "status"});

    private final Histogram readMetrics = buildHistogram(
            MdoMetricName.READ.getMetricName(),
            "Latency of calls to query sites",
            MDO_BUCKETS, new String[] {"type", "status"});

    /**
     * Starts with a null toggle client, which disables performance logging; getMetricsCollector
     * replaces it right after construction.
     */
    private MdoCloudMetricsLogWrapper logWrapper =
        new MdoCloudMetricsLogWrapper(Logger.getLogger(MdoMetricsCollector.class), null);

    /*
     * Indexed by MdoMetricName metric id.
     */
    private static final Histogram[] histogramMetrics = new Histogram[MdoMetricName.values().length];

    private MdoMetricsCollector() {
        super(MDO_SUBSYSTEM);

        // Metric ids must lie between 0 and values().length - 1 for these writes to fit the array.
        histogramMetrics[MdoMetricName.SECURITY.getMetricId()] = this.securityMetrics;
        histogramMetrics[MdoMetricName.CREATE.getMetricId()] = this.createMetrics;
        histogramMetrics[MdoMetricName.UPDATE.getMetricId()] = this.updateMetrics;
        histogramMetrics[MdoMetricName.DELETE.getMetricId()] = this.deleteMetrics;
        histogramMetrics[MdoMetricName.READ.getMetricId()] = this.readMetrics;
    }

    public static synchronized MdoMetricsCollector getMetricsCollector(FeatureToggleClient featureToggleClient) {
        if(singleton == null) {
            singleton = new MdoMetricsCollector();
        }

        // The wrapper is rebuilt on every call, so the toggle client from the most recent caller
        // is the one used for all later logging.
        singleton.logWrapper = new MdoCloudMetricsLogWrapper(Logger.getLogger(MdoMetricsCollector.class), featureToggleClient);

        return singleton;
    }

    public MdoCloudMetricsLogWrapper getLogWrapper() {
        return logWrapper;
    }

    public void recordMetric(MdoMetricName metricName, Stopwatch stopwatch, String designObjectType, String methodName, boolean status, boolean isBulkOperation) {
        //long to float conversion could fuzz time, but its not that big of a deal for our purpose
        long timeInMilliseconds = stopwatch.measureMillis();
        // For example, 1250 ms becomes 1.25f seconds.
        float timeInSeconds = (float)timeInMilliseconds / 1000;

        recordAndLogMetric(histogramMetrics[metricName.getMetricId()], timeInSeconds, timeInMilliseconds, designObjectType, methodName, status, isBulkOperation);
    }

    private void recordAndLogMetric(Histogram metric, float durationInSec, long durationInMs, String designObjectType, String methodName, boolean status, boolean isBulkOperation) {
        // Status becomes the label "true" or "false".
        metric.labels(designObjectType, String.valueOf(status)).observe(durationInSec);
        // A null methodName records the histogram only and skips the log entry.
        if(methodName != null) {
            logWrapper.logPerformanceMetrics(durationInMs, designObjectType, methodName);
        }
    }
}
