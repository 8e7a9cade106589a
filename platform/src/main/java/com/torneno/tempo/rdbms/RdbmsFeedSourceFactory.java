package com.torneno.tempo.rdbms;

import com.torneno.common.config.ApplicationContextHolder;

/**
 * Gives code that is not a bean the feed source of the running context.
 */
public final class RdbmsFeedSourceFactory {
  private RdbmsFeedSourceFactory() {
  }

  public static RdbmsFeedSource getFeedSource() {
    return ApplicationContextHolder.getBean(RdbmsFeedSourceProvider.class).getRdbmsFeedSource();
  }
}
