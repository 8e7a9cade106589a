package com.torneno.ix.spring;

import com.torneno.ix.activity.IxActivityService;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The import/export activity history, written to the log.
 */
@Configuration
public class IxActivitySpringConfig {
  private static final Logger LOG = Logger.getLogger(IxActivitySpringConfig.class);

  @Bean
  public IxActivityService ixActivityService() {
    return info -> LOG.info("Import/export activity: " + info);
  }
}
