package com.torneno.tempo.rdbms;

import com.torneno.common.persistence.GenericDao;

/**
 * Stores feed entries in the primary data source.
 */
public interface FeedEntryDao extends GenericDao<EventFeedEntry, Long> {
}
