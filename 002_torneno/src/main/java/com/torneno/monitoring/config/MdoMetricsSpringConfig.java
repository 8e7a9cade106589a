/*
 * Registers two Spring beans: a metrics collector obtained from a static factory that receives the
 * feature toggle client, and a toggle definition named mdo.metrics.enabled whose default value is
 * off.
 */
package com.torneno.monitoring.config;

import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.monitoring.MdoMetricsCollector;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MdoMetricsSpringConfig {

    @Bean
    public MdoMetricsCollector mdoMetricsCollector(FeatureToggleClient featureToggleClient) {
        return MdoMetricsCollector.getMetricsCollector(featureToggleClient);
    }

    @Bean
    public FeatureToggleDefinition mdoMetricsFeatureToggle() {
        return new FeatureToggleDefinition("mdo.metrics.enabled", false);
    }
}
