package com.torneno.security.audit;

/**
 * An object that keeps audit information.
 */
public interface HasAuditInfo {
  AuditInfo getAuditInfo();
}
