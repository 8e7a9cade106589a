/*
 * Sends log messages both to a caller-supplied log4j logger and to the cloud metrics logger,
 * wrapping each one as stats with an object type and operation name. Performance timing entries
 * are gated by the mdo.metrics.enabled toggle, while info, warn and error always go to both
 * destinations. For errors with a throwable, the full stack trace replaces the message in the
 * metrics entry after newlines and commas are escaped, keeping each entry a single CSV line.
 */
package com.torneno.monitoring;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.features.FeatureToggleClient;

import java.util.regex.Pattern;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/*
    Wrapper class to be used for logging metrics and exceptions. Messages are still logged to the
    standard logger, and are also logged into the MDOCloud metrics logger; exception stack traces
    are sanitized first.

    Always use this class instead of directly using the MdoCloudMetricsLogger :)
*/
public class MdoCloudMetricsLogWrapper
{
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("\n", Pattern.LITERAL);
    private static final Pattern COMMA_PATTERN = Pattern.compile(",", Pattern.LITERAL);

    private final Logger logger;
    private FeatureToggleClient featureToggleClient;

    public MdoCloudMetricsLogWrapper(Logger logger, FeatureToggleClient featureToggleClient)
    {
        this.logger = logger;
        this.featureToggleClient = featureToggleClient;
    }

    public void logPerformanceMetrics(Stopwatch stopWatch, String objectType, String method)
    {
        if(isMdoMetricsEnabled())
        {
            // measurePhaseMillis is only called when the toggle is on; the message reads like
            // "Total Duration = 250 ms".
            logPerformanceMetrics(objectType, method, String.format("Total Duration = %1$d ms", stopWatch.measurePhaseMillis()));
        }
    }

    public void logPerformanceMetrics(long duration, String objectType, String method)
    {
        if(isMdoMetricsEnabled())
        {
            logPerformanceMetrics(objectType, method, String.format("Total Duration = %1$d ms", duration));
        }
    }

    private boolean isMdoMetricsEnabled()
    {
        // A null client means disabled, which is how the collector's initial wrapper is built.
        return featureToggleClient != null && featureToggleClient.isFeatureEnabled(
            "mdo.metrics.enabled");
    }

    /**
     * Writes unconditionally; the toggle check lives in the two overloads above.
     */
    public void logPerformanceMetrics(String objectType, String method, String message)
    {
        MdoCloudMetricsLogger.logCloudMetric(
            new MdoCloudMetricStats(objectType, method, message)
        );
    }

    public void info(String objectType, String operationName, String message)
    {
        logger.info(message);
        MdoCloudMetricsLogger.logCloudMetric(
            new MdoCloudMetricStats(objectType, operationName, message)
        );
    }

    public void warn(String objectType, String operationName, String message)
    {
        logger.warn(message);
        MdoCloudMetricsLogger.logCloudMetric(
                new MdoCloudMetricStats(objectType, operationName, message)
        );
    }

    public void error(String objectType, String operationName, String message)
    {
        logger.error(message);
        MdoCloudMetricsLogger.logCloudMetric(
            new MdoCloudMetricStats(objectType, operationName, message)
        );
    }

    public void error(String objectType, String operationName, String message, Throwable e)
    {
        // The standard logger gets the original message and throwable; only the metrics entry
        // carries the escaped stack trace, and the message itself is not included there.
        logger.error(message, e);
        String stackTrace = sanitizeStackTraceOfSensitiveDataAndFormatting(ExceptionUtils.getStackTrace(e));
        MdoCloudMetricsLogger.logCloudMetric(
            new MdoCloudMetricStats(objectType, operationName, stackTrace)
        );
    }

    //Ensures that we do not pass any illegal characters to Cloud Logging. This covers new lines and commas for
    //now.
    private String sanitizeStackTraceOfSensitiveDataAndFormatting(String stacktrace)
    {
        // Newlines are replaced first, then commas: "a,b\nc" becomes "a~comma~b~newline~c".
        return COMMA_PATTERN.matcher(
            NEWLINE_PATTERN.matcher(stacktrace).replaceAll("~newline~")
        ).replaceAll("~comma~");
    }
}
