package com.torneno.common.config;

import org.springframework.context.annotation.Configuration;

/**
 * The platform's persistence configuration, imported by the program's configurations that store
 * data.
 */
@Configuration
public class AppianPersistenceSpringConfig {
}
