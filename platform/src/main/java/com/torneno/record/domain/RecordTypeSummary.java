package com.torneno.record.domain;

import com.torneno.security.acl.RoleMap;
import com.torneno.type.Id;
import com.torneno.type.Name;
import com.torneno.type.Uuid;

/**
 * What a summary read of a record type gives.
 */
public interface RecordTypeSummary extends Id<Long>, Name, Uuid<String> {
  String getUrlStub();

  RoleMap getRoleMap();

  /**
   * @return the security flags, see {@link RecordTypeSecurity}
   */
  short getSecurity();
}
