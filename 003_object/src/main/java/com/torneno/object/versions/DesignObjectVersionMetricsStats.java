package com.torneno.object.versions;

/**
 * Aggregate statistics over the recorded design object versions.
 */
public class DesignObjectVersionMetricsStats {
}
