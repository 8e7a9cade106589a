package com.torneno.record.domain;

import com.torneno.security.acl.HasRoleMap;

/**
 * A record type as read for a change.
 */
public interface RecordTypeTemplate extends RecordTypeSummary, HasRoleMap {
  void setSecurity(short security);
}
