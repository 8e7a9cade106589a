package com.torneno.tempo.rdbms;

/**
 * Gives the feed source of the program's database.
 */
public interface RdbmsFeedSourceProvider {
  RdbmsFeedSource getRdbmsFeedSource();
}
