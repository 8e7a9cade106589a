package com.torneno.security.changelog;

/**
 * A place in the product from which audited changes are made.
 */
public interface AuditLocation {
}
