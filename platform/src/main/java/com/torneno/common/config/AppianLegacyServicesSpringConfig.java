package com.torneno.common.config;

import com.torneno.services.spring.ServiceContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The platform's configuration of the engine services, imported by the program's configurations
 * that use them.
 */
@Configuration
public class AppianLegacyServicesSpringConfig {

  @Bean
  public LegacyServiceProvider legacyServiceProvider(ServiceContextProvider serviceContextProvider) {
    return new LegacyServiceProvider(serviceContextProvider);
  }
}
