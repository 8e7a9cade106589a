package com.torneno.tempo.rdbms;

import com.torneno.security.acl.RoleMap;
import com.torneno.tempo.common.FeedEntryCategory;
import com.torneno.type.refs.DocumentRef;

import java.sql.Timestamp;
import java.util.List;

/**
 * An entry posted to a feed: an event message by a user, seen by the holders of its role map
 * (everyone who sees the feed when it has none).
 */
public class EventFeedEntry {
  private Long id;
  private final FeedEntryCategory category;
  private final String creator;
  private final String message;
  private final Timestamp timestamp;
  private final boolean hidden;
  private final RoleMap roleMap;
  private boolean roleMapLocked;
  private List<DocumentRef> fileAttachments;

  public EventFeedEntry(FeedEntryCategory category, String creator, String message, Timestamp timestamp,
      boolean hidden, RoleMap roleMap) {
    this.category = category;
    this.creator = creator;
    this.message = message;
    this.timestamp = timestamp;
    this.hidden = hidden;
    this.roleMap = roleMap;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setRoleMapLocked(boolean roleMapLocked) {
    this.roleMapLocked = roleMapLocked;
  }

  public void setFileAttachments(List<DocumentRef> fileAttachments) {
    this.fileAttachments = fileAttachments;
  }
}
