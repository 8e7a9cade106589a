/*
 * Answers whether a role name has at least admin, editor or viewer privileges. Each check passes
 * the name, its threshold role and the full role set to Role.hasSufficientPrivileges.
 */
package com.torneno.object.transform;

import com.torneno.security.acl.Role;
import com.google.common.collect.ImmutableSet;

/**
 * This class is a helper class for getting and checking against acl roles
 *
 */
public class EntityRoleHelper {

    /**
     * Passed to every check so that the named role can be resolved against the whole set.
     */
    private final ImmutableSet<Role> allRoles;
    private final Role adminRole;
    private final Role editorRole;
    private final Role viewerRole;

    public EntityRoleHelper(ImmutableSet<Role> allRoles, Role adminRole, Role editorRole, Role viewerRole) {
        this.allRoles = allRoles;
        this.adminRole = adminRole;
        this.editorRole = editorRole;
        this.viewerRole = viewerRole;
    }

    public boolean isAdminRole(String roleName) {
        return Role.hasSufficientPrivileges(roleName, adminRole, allRoles);
    }

    public boolean isEditorRole(String roleName) {
        return Role.hasSufficientPrivileges(roleName, editorRole, allRoles);
    }

    public boolean isViewerRole(String roleName) {
        return Role.hasSufficientPrivileges(roleName, viewerRole, allRoles);
    }
}
