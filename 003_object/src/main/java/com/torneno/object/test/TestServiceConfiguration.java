/*
 * Declares the test service's adjustable settings as typed administered properties under the
 * "testing.service" namespace, and registers all of them in one AdministeredConfiguration when an
 * instance is created. Each getter and setter pair reads or writes one property through that
 * shared configuration object and casts the untyped value back to Boolean or Integer. Anything
 * handed the configuration by getAdministeredConfiguration therefore sees the same values as the
 * typed accessors.
 */
package com.torneno.object.test;

import com.torneno.suite.cfg.adminconsole.AdminConsoleConfiguration;
import com.torneno.suite.cfg.adminconsole.AdministeredConfiguration;
import com.torneno.suite.cfg.adminconsole.property.AdministeredConfigurationProperty;

import java.util.concurrent.TimeUnit;

public class TestServiceConfiguration implements AdminConsoleConfiguration {

    public static final String NAMESPACE = "testing.service";
    /**
     * The first constructor argument is the property's key string, and it can differ from the
     * constant name, as with GET_SCHEDULED_INTERVAL_MS and "scheduledIntervalMs".
     */
    public interface TestServiceProperty {
        AdministeredConfigurationProperty<Boolean> IS_ASYNC_TEST_SERVICE_ENABLED =
                new AdministeredConfigurationProperty<Boolean>("isAsyncTestServiceEnabled", true, false);
        AdministeredConfigurationProperty<Integer> THREADS_TO_USE_FOR_EXECUTION =
                new AdministeredConfigurationProperty<Integer>("threadsToUseForExecution", 1, 0);
        AdministeredConfigurationProperty<Integer> GET_SCHEDULED_INTERVAL_MS =
                new AdministeredConfigurationProperty<Integer>("scheduledIntervalMs", 1000, 0);
        AdministeredConfigurationProperty<Integer> TEST_CASE_BUFFER_SIZE =
                new AdministeredConfigurationProperty<Integer>("testCaseBufferSize", 10, 0);
        AdministeredConfigurationProperty<Integer> MAXIMUM_WAIT_TIME_MS =
                new AdministeredConfigurationProperty<Integer>("maximumWaitTimeMs", 0, 0);
        AdministeredConfigurationProperty<Integer> TEST_EXECUTION_TIMEOUT_MS =
                new AdministeredConfigurationProperty<Integer>("testExecutionTimeoutMs", 60000, 0);
        AdministeredConfigurationProperty<Integer> TEST_ARCHIVE_DURATION_MS =
                new AdministeredConfigurationProperty<Integer>("testArchiveDurationMs", (int) TimeUnit.DAYS.toMillis(7), 0);
        AdministeredConfigurationProperty<Integer> SCHEDULED_TEST_JOB_CLEANUP_INTERVAL_MS =
                new AdministeredConfigurationProperty<Integer>("scheduledTestJobCleanupInterval", (int) TimeUnit.DAYS.toMillis(1), 0);
        AdministeredConfigurationProperty<Integer> SCHEDULED_TEST_CASE_TIMEOUT_INTERVAL_MS =
                new AdministeredConfigurationProperty<Integer>("scheduledTestCaseTimeoutIntervalMs", 60000, 0);
    }

    /**
     * Only properties chained here belong to this configuration, so a new TestServiceProperty
     * constant must also be added to this chain before its accessors are used.
     */
    private final AdministeredConfiguration config = new AdministeredConfiguration(NAMESPACE).addProperty(TestServiceProperty.IS_ASYNC_TEST_SERVICE_ENABLED)
            .addProperty(TestServiceProperty.THREADS_TO_USE_FOR_EXECUTION).addProperty(TestServiceProperty.GET_SCHEDULED_INTERVAL_MS)
            .addProperty(TestServiceProperty.TEST_CASE_BUFFER_SIZE).addProperty(TestServiceProperty.MAXIMUM_WAIT_TIME_MS)
            .addProperty(TestServiceProperty.TEST_EXECUTION_TIMEOUT_MS).addProperty(TestServiceProperty.TEST_ARCHIVE_DURATION_MS)
            .addProperty(TestServiceProperty.SCHEDULED_TEST_JOB_CLEANUP_INTERVAL_MS)
            .addProperty(TestServiceProperty.SCHEDULED_TEST_CASE_TIMEOUT_INTERVAL_MS);


    /**
     * Returns the same instance on every call, the one the accessors below also read and write.
     */
    @Override
    public AdministeredConfiguration getAdministeredConfiguration() {
        return config;
    }

    public Boolean isAsyncTestServiceEnabled() {
        // The cast is not checked against the property's declared type, so a non-Boolean value
        // stored under this property through the shared configuration would raise
        // ClassCastException here; the Integer getters below behave the same way.
        return (Boolean) config.getValue(TestServiceProperty.IS_ASYNC_TEST_SERVICE_ENABLED);
    }

    /**
     * Takes a primitive boolean, so null cannot be set through this method, unlike through the
     * Integer setters.
     */
    public void setIsAsyncTestServiceEnabled(boolean isAsyncTestServiceEnabled) {
        config.setValue(TestServiceProperty.IS_ASYNC_TEST_SERVICE_ENABLED, isAsyncTestServiceEnabled);
    }

    /**
     * The accessor names speak of threads to run, but they map to the threadsToUseForExecution
     * property.
     */
    public Integer getNumberThreadsToRun() {
        return (Integer) config.getValue(TestServiceProperty.THREADS_TO_USE_FOR_EXECUTION);
    }

    public void setNumberThreadsToRun(Integer threadsToUseForExecution) {
        config.setValue(TestServiceProperty.THREADS_TO_USE_FOR_EXECUTION, threadsToUseForExecution);
    }

    public Integer getScheduledIntervalMs() {
        return (Integer) config.getValue(TestServiceProperty.GET_SCHEDULED_INTERVAL_MS);
    }

    public void setScheduledIntervalMs(Integer scheduledIntervalMs) {
        config.setValue(TestServiceProperty.GET_SCHEDULED_INTERVAL_MS, scheduledIntervalMs);
    }

    public Integer getTestCaseBufferSize() {
        return (Integer) config.getValue(TestServiceProperty.TEST_CASE_BUFFER_SIZE);
    }

    public void setTestCaseBufferSize(Integer testCaseBufferSize) {
        config.setValue(TestServiceProperty.TEST_CASE_BUFFER_SIZE, testCaseBufferSize);
    }

    public Integer getTestExecutionTimeoutMs() {
        return (Integer) config.getValue(TestServiceProperty.TEST_EXECUTION_TIMEOUT_MS);
    }

    public void setTestExecutionTimeoutMs(Integer testExecutionTimeoutMs) {
        config.setValue(TestServiceProperty.TEST_EXECUTION_TIMEOUT_MS, testExecutionTimeoutMs);
    }

    public Integer getMaximumWaitTimeMs() {
        return (Integer) config.getValue(TestServiceProperty.MAXIMUM_WAIT_TIME_MS);
    }

    public void setMaximumWaitTimeMs(Integer maximumWaitTime) {
        config.setValue(TestServiceProperty.MAXIMUM_WAIT_TIME_MS, maximumWaitTime);
    }

    public Integer getTestArchiveDurationMs() {
        return (Integer) config.getValue(TestServiceProperty.TEST_ARCHIVE_DURATION_MS);
    }

    public void setTestArchiveDurationMs(Integer testArchiveDurationMs) {
        config.setValue(TestServiceProperty.TEST_ARCHIVE_DURATION_MS, testArchiveDurationMs);
    }

    public Integer getScheduledTestJobCleanupIntervalMs() {
        return (Integer) config.getValue(TestServiceProperty.SCHEDULED_TEST_JOB_CLEANUP_INTERVAL_MS);
    }

    public void setScheduledTestJobCleanupIntervalMs(Integer scheduledTestJobCleanupIntervalMs) {
        config.setValue(TestServiceProperty.SCHEDULED_TEST_JOB_CLEANUP_INTERVAL_MS, scheduledTestJobCleanupIntervalMs);
    }

    public Integer getScheduledTestCaseTimeoutIntervalMs() {
        return (Integer) config.getValue(TestServiceProperty.SCHEDULED_TEST_CASE_TIMEOUT_INTERVAL_MS);
    }

    public void setScheduledTestCaseTimeoutIntervalMs(Integer scheduledTestCaseTimeoutIntervalMs) {
        config.setValue(TestServiceProperty.SCHEDULED_TEST_CASE_TIMEOUT_INTERVAL_MS, scheduledTestCaseTimeoutIntervalMs);
    }
}
