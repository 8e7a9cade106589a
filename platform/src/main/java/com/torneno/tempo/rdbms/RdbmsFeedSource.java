package com.torneno.tempo.rdbms;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.tempo.common.FeedQuery;

import java.util.List;

/**
 * The feed entries kept in the program's database.
 */
public interface RdbmsFeedSource {

  /**
   * Posts the entry to the feed and sets the entry's new id.
   *
   * @return the new entry's id
   * @throws PrivilegeException if the user may not post to the feed
   */
  String addEntry(Long feedId, EventFeedEntry entry, ServiceContext sc) throws PrivilegeException;

  void deleteEntry(String entryId, ServiceContext sc);

  List<EventFeedEntry> getEntries(FeedQuery query, ServiceContext sc);
}
