package com.torneno.tempo.common;

/**
 * The kind of a feed entry.
 */
public enum FeedEntryCategory {
  BUSINESS_EVENT
}
