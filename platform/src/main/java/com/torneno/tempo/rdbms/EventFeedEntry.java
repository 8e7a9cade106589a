package com.torneno.tempo.rdbms;

import com.torneno.common.service.hb.RoleMapConverter;
import com.torneno.security.acl.RoleMap;
import com.torneno.tempo.common.FeedEntryCategory;
import com.torneno.type.refs.DocumentRef;

import java.sql.Timestamp;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * An entry posted to a feed: an event message by a user, seen by the holders of its role map
 * (everyone who sees the feed when it has none).
 */
@Entity
@Table(name = "feed_entry")
public class EventFeedEntry {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  private Long feedId;
  @Enumerated(EnumType.STRING)
  private FeedEntryCategory category;
  private String creator;
  @Column(length = 4000)
  private String message;
  private Timestamp timestamp;
  private boolean hidden;
  @Convert(converter = RoleMapConverter.class)
  @Column(length = 20000)
  private RoleMap roleMap;
  private boolean roleMapLocked;
  @Transient
  private List<DocumentRef> fileAttachments;

  protected EventFeedEntry() {
  }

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

  public Long getFeedId() {
    return feedId;
  }

  public void setFeedId(Long feedId) {
    this.feedId = feedId;
  }

  public String getCreator() {
    return creator;
  }

  /**
   * @return the role map, or null when everyone who sees the feed sees the entry
   */
  public RoleMap getRoleMap() {
    return roleMap;
  }

  public void setRoleMapLocked(boolean roleMapLocked) {
    this.roleMapLocked = roleMapLocked;
  }

  public void setFileAttachments(List<DocumentRef> fileAttachments) {
    this.fileAttachments = fileAttachments;
  }
}
