package com.torneno.type.external.config;

/**
 * Decides whose privileges a data store checks when it is opened for a configuration.
 */
public interface DataStoreConfigSecurityResolver {
}
