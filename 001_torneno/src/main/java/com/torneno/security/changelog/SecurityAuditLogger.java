/*
 * Declares one callback that receives a role map update result, whatever its type argument.
 */
package com.torneno.security.changelog;

public interface SecurityAuditLogger {
    void logUpdate(RoleMapUpdateResult<?> updateResult);
}
