package com.torneno.security.audit;

import com.torneno.type.refs.UserRef;

import java.util.Objects;

/**
 * Who created an object, and whether its next save may leave its audit fields alone.
 */
public class AuditInfo {
  private UserRef createdBy;
  private boolean skipAuditUpdate;

  /**
   * The creator in database form, whose id is a Long.
   */
  public UserRef getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(UserRef createdBy) {
    this.createdBy = createdBy;
  }

  public boolean isSkipAuditUpdate() {
    return skipAuditUpdate;
  }

  public void setSkipAuditUpdate(boolean skipAuditUpdate) {
    this.skipAuditUpdate = skipAuditUpdate;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AuditInfo && Objects.equals(createdBy, ((AuditInfo) o).createdBy);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(createdBy);
  }
}
