package com.torneno.security.audit;

import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefImpl;

import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * Who created an object, and whether its next save may leave its audit fields alone.
 */
@Embeddable
public class AuditInfo {
  private Long createdById;
  private String createdByUsername;
  private boolean skipAuditUpdate;

  /**
   * The creator in database form, whose id is a Long.
   */
  public UserRef getCreatedBy() {
    return createdById == null && createdByUsername == null ? null : new UserRefImpl(createdById, null, createdByUsername);
  }

  public void setCreatedBy(UserRef createdBy) {
    Object id = createdBy == null ? null : createdBy.getId();
    this.createdById = id instanceof Long ? (Long) id : null;
    this.createdByUsername = createdBy == null ? null : createdBy.getUsername();
  }

  public boolean isSkipAuditUpdate() {
    return skipAuditUpdate;
  }

  public void setSkipAuditUpdate(boolean skipAuditUpdate) {
    this.skipAuditUpdate = skipAuditUpdate;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AuditInfo && Objects.equals(getCreatedBy(), ((AuditInfo) o).getCreatedBy());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(createdByUsername);
  }
}
