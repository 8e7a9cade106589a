/*
 * Converts between the ACL RoleMap and a set of API Role objects: users travel as usernames on the
 * Role side and as UserRefs in the map, and groups as ids and GroupRefs.
 */
package com.torneno.ix.data;

import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.suiteapi.common.Role;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.GroupRefs;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefs;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public final class RoleUtils
{
    private RoleUtils()
    {
    }

    public static Set<Role> toRoleSet(RoleMap aclRm)
    {
        Set<Role> roleSet = Sets.newHashSet();
        // Since there may not be any permissions in the object
        if (aclRm == null)
        {
            return roleSet;
        }
        Set<Map.Entry<com.torneno.security.acl.Role, RoleMapEntry>> entries = aclRm.getEntriesByRole().entrySet();
        for (Map.Entry<com.torneno.security.acl.Role, RoleMapEntry> e : entries)
        {
            String roleName = e.getKey().getName();
            RoleMapEntry rme = e.getValue();
            Set<String> usernames = Sets.newHashSet(Iterables.transform(rme.getUsers(), UserRefs.selectUsername));
            Set<Long> groupIds = rme.getGroupIds();
            // Only the name, usernames and group ids are filled; the last two Role fields are left
            // null.
            Role r = new Role(roleName, usernames, groupIds, null, null);
            roleSet.add(r);
        }
        return roleSet;
    }

    /**
     * roleSet must not be null; an empty set builds a map with no entries.
     */
    public static RoleMap toRoleMap(Set<Role> roleSet)
    {
        RoleMap.Builder builder = RoleMap.builder();
        for (Role role : roleSet)
        {
            Set<UserRef> userRefs = Sets.newHashSet(Iterables.transform(role.getUsernames(), UserRefs.fromUsername));
            Set<GroupRef> groupRefs = Sets.newHashSet(Iterables.transform(role.getGroupIds(), GroupRefs.fromGroupId));
            // The ACL role is found by name, the reverse of getName() in toRoleSet, so the name
            // carries the role across both directions.
            RoleMapEntry rme = new RoleMapEntry(com.torneno.security.acl.Role.getRoleByName(role.getName()), userRefs, groupRefs);
            builder.entries(rme);
        }
        RoleMap aclRm = builder.build();
        return aclRm;
    }
}
