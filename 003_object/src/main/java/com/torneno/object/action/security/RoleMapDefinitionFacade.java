/*
 * Holds a role map definition as plain editable state: a default-for-all-users role, a nullable
 * inherit flag, and four role-keyed member sets split into groups and users, each direct or
 * inherited. fromDefinition fills the state from a CDT, the add, remove and merge methods edit it,
 * and build turns it back into a CDT, which getValue then wraps as a value. The sets keep
 * first-insertion order and drop repeats, so the entries built come out in a fixed order with no
 * duplicates. Instances come only from facade(ts).
 */
package com.torneno.object.action.security;

import com.torneno.core.API;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.RoleMapDefinition;
import com.torneno.type.cdt.RoleMapEntry;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.GroupRefImpl;
import com.torneno.type.refs.UserOrGroup;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefImpl;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Convenience wrapper around a RoleMapDefinition CDT with some convenience methods for creating, reading, and building
 * the CDT. The facade allows viewing/editing the role map definition
 * without worrying about the details of the underlying CDT (RoleMapDefinition, RoleMapEntry, UserRef, etc).
 */
public final class RoleMapDefinitionFacade {
    private final TypeService ts;

    /**
     * Match the available roles in an object security role map.
     */
    public static enum RoleKey {
        /**
         * Each constant's string is matched exactly against entry role names and written back as
         * the role name by build.
         */
        ADMINISTRATOR("administrator"), EDITOR("editor"), AUDITOR("auditor"), MANAGER("manager"), VIEWER("viewer"), INITIATOR("initiator"), DENY(
                "deny");

        /**
         * Reverse lookup from role string to constant, filled once by the static block after all
         * constants exist.
         */
        private static final Map<String, RoleKey> ROLE_TO_ROLE_KEY = Maps.newHashMap();
        static {
            for (RoleKey roleKey : RoleKey.values()) {
                ROLE_TO_ROLE_KEY.put(roleKey.getRole(), roleKey);
            }
        }
        private String role;

        private RoleKey(String role) {
            this.role = role;
        }

        public String getRole() {
            return this.role;
        }

        /**
         * Returns null for null or for any string that is not one of the seven role names.
         */
        public static RoleKey get(String role) {
            return ROLE_TO_ROLE_KEY.get(role);
        }
    }

    /**
     * Available default-for-all-users roles in an object security role map.
     */
    public static enum DefaultRoleKey {
        /**
         * Only four default roles exist, so a role such as auditor or manager cannot be a default.
         */
        ADMINISTRATOR("administrator"), EDITOR("editor"), VIEWER("viewer"), NONE("none");

        private static final Map<String, DefaultRoleKey> DEFAULT_ROLE_TO_KEY = Maps.newHashMap();
        static {
            for (DefaultRoleKey defaultRoleKey : DefaultRoleKey.values()) {
                DEFAULT_ROLE_TO_KEY.put(defaultRoleKey.getDefaultRole(), defaultRoleKey);
            }
        }
        String defaultRole;

        private DefaultRoleKey(String defaultRole) {
            this.defaultRole = defaultRole;
        }

        public String getDefaultRole() {
            return this.defaultRole;
        }

        /**
         * Unknown or null strings fall back to NONE. For example, get("auditor") returns NONE
         * because auditor is not a default role.
         */
        public static DefaultRoleKey get(String defaultRole) {
            DefaultRoleKey defaultRoleKey = DEFAULT_ROLE_TO_KEY.get(defaultRole);
            return defaultRoleKey == null ? NONE : defaultRoleKey;
        }

        public static DefaultRoleKey getDefault() {
            return NONE;
        }
    }

    /**
     * A fresh facade therefore builds with the default role "none".
     */
    private DefaultRoleKey defaultRoleKey = DefaultRoleKey.getDefault();
    /**
     * Null means "not set" and is passed through unchanged by build. Callers should check it
     * before relying on it.
     */
    private Boolean inherit = null;
    /**
     * The key set is fixed to all seven RoleKeys and cannot change. The sets inside stay mutable
     * and are edited in place, so get with any RoleKey always returns a set. Each field gets its
     * own sets, because every call to emptyEntriesMap creates new ones.
     */
    private final Map<RoleKey, Set<Long>> groupEntries = emptyEntriesMap();
    private final Map<RoleKey, Set<String>> userEntries = emptyEntriesMap();
    private final Map<RoleKey, Set<Long>> inheritedGroupEntries = emptyEntriesMap();
    private final Map<RoleKey, Set<String>> inheritedUserEntries = emptyEntriesMap();

    /**
     * Map from RoleKey to an empty Set of T. Helper method for the field initializers.
     */
    private static <T> Map<RoleKey, Set<T>> emptyEntriesMap() {
        // Linked hash sets keep members in first-insertion order and ignore repeats.
        return new ImmutableMap.Builder<RoleKey, Set<T>>().put(RoleKey.ADMINISTRATOR, Sets.<T> newLinkedHashSet())
                .put(RoleKey.EDITOR, Sets.<T> newLinkedHashSet()).put(RoleKey.AUDITOR, Sets.<T> newLinkedHashSet())
                .put(RoleKey.MANAGER, Sets.<T> newLinkedHashSet()).put(RoleKey.VIEWER, Sets.<T> newLinkedHashSet())
                .put(RoleKey.INITIATOR, Sets.<T> newLinkedHashSet()).put(RoleKey.DENY, Sets.<T> newLinkedHashSet()).build();
    }

    /**
     * Private, so construction goes only through facade.
     */
    private RoleMapDefinitionFacade(TypeService ts) {
        this.ts = ts;
    }

    public static RoleMapDefinitionFacade facade(TypeService ts) {
        return new RoleMapDefinitionFacade(ts);
    }

    /**
     * Entries are added to whatever the sets already hold, so calling this on a non-empty facade
     * merges the two. The default role and the inherit flag, by contrast, are overwritten.
     */
    public RoleMapDefinitionFacade fromDefinition(RoleMapDefinition definition) {
        setDefaultForAllUsers(DefaultRoleKey.get(definition.getDefaultForAllUsers()));
        setInherit(definition.isInherit());

        List<RoleMapEntry> entries = definition.getEntries();
        for (RoleMapEntry entry : entries) {
            String role = entry.getRoleName();
            RoleKey roleKey = RoleKey.get(role);
            UserOrGroup userOrGroup = entry.getUserOrGroup();
            // Each entry is routed first by its inherited flag, then by whether it names a group
            // or a user, into one of the four maps under its role.
            if (entry.isInherited()) {
                if (UserOrGroup.isGroup.apply(userOrGroup)) {
                    GroupRef groupRef = (GroupRef) userOrGroup.getValue();
                    inheritedGroupEntries.get(roleKey).add(groupRef.getId());
                } else {
                    UserRef userRef = (UserRef) userOrGroup.getValue();
                    // A user's id is cast to String and stored as a username.
                    inheritedUserEntries.get(roleKey).add((String) userRef.getId());
                }
            } else {
                if (UserOrGroup.isGroup.apply(userOrGroup)) {
                    GroupRef groupRef = (GroupRef) userOrGroup.getValue();
                    groupEntries.get(roleKey).add(groupRef.getId());
                } else {
                    UserRef userRef = (UserRef) userOrGroup.getValue();
                    userEntries.get(roleKey).add((String) userRef.getId());
                }
            }
        }
        return this;
    }

    public RoleMapDefinitionFacade addGroupsToRole(RoleKey roleKey, List<Long> groupIds) {
        // Group ids already in the role are ignored.
        this.groupEntries.get(roleKey).addAll(groupIds);
        return this;
    }

    public RoleMapDefinitionFacade addGroupsToRole(RoleKey roleKey, Long[] groupIds) {
        Set<Long> set = this.groupEntries.get(roleKey);
        for (Long groupId : groupIds) {
            set.add(groupId);
        }
        return this;
    }

    public RoleMapDefinitionFacade addUsersToRole(RoleKey roleKey, List<String> usernames) {
        this.userEntries.get(roleKey).addAll(usernames);
        return this;
    }

    public RoleMapDefinitionFacade addUsersToRole(RoleKey roleKey, String[] usernames) {
        Set<String> set = this.userEntries.get(roleKey);
        for (String username : usernames) {
            set.add(username);
        }
        return this;
    }

    /**
     * Add groups that will be inherited.
     */
    public RoleMapDefinitionFacade addInheritedGroupsToRole(RoleKey roleKey, List<Long> groupIds) {
        this.inheritedGroupEntries.get(roleKey).addAll(groupIds);
        return this;
    }

    /**
     * Add groups that will be inherited
     */
    public RoleMapDefinitionFacade addInheritedGroupsToRole(RoleKey roleKey, Long[] groupIds) {
        Set<Long> set = this.inheritedGroupEntries.get(roleKey);
        for (Long groupId : groupIds) {
            set.add(groupId);
        }
        return this;
    }

    /**
     * Add users that will be inherited.
     */
    public RoleMapDefinitionFacade addInheritedUsersToRole(RoleKey roleKey, List<String> usernames) {
        this.inheritedUserEntries.get(roleKey).addAll(usernames);
        return this;
    }

    /**
     * Add users that will be inherited.
     */
    public RoleMapDefinitionFacade addInheritedUsersToRole(RoleKey roleKey, String[] usernames) {
        Set<String> set = this.inheritedUserEntries.get(roleKey);
        for (String username : usernames) {
            set.add(username);
        }
        return this;
    }

    /**
     * Remove the given users from all non-inherited roles.
     */
    public RoleMapDefinitionFacade removeUsers(List<String> usernames) {
        // Only direct user entries are touched. Inherited users and all groups stay as they are.
        this.userEntries.values().forEach(users -> users.removeAll(usernames));
        return this;
    }

    public List<Long> getGroupsInRole(RoleKey roleKey) {
        // The getters return copies, so changing the list does not change the facade.
        return Lists.newArrayList(this.groupEntries.get(roleKey));
    }

    public List<String> getUsersInRole(RoleKey roleKey) {
        return Lists.newArrayList(this.userEntries.get(roleKey));
    }

    /**
     * Get all groups that will be inherited for a given role.
     */
    public List<Long> getInheritedGroupsInRole(RoleKey roleKey) {
        return Lists.newArrayList(this.inheritedGroupEntries.get(roleKey));
    }

    /**
     * Get all users that will be inherited for a given role.
     */
    public List<String> getInheritedUsersInRole(RoleKey roleKey) {
        return Lists.newArrayList(this.inheritedUserEntries.get(roleKey));
    }

    /**
     * Set whether the role has inherit
     */
    public RoleMapDefinitionFacade setInherit(Boolean inherit) {
        this.inherit = inherit;
        return this;
    }

    /**
     * This value should not be used unless it has been explicitly set.
     *
     * @return the inherit
     */
    public Boolean getInherit() {
        return this.inherit;
    }

    public RoleMapDefinitionFacade setDefaultForAllUsers(DefaultRoleKey defaultRoleKey) {
        this.defaultRoleKey = defaultRoleKey;
        return this;
    }

    public DefaultRoleKey getDefaultForAllUsers() {
        return this.defaultRoleKey;
    }

    /**
     * Convenience method to know quickly if the role map is set as public or private. Logic should always be the same: if the default-for-all-users role is
     * VIEWER, then the role map means this object is set to public.
     */
    public boolean isPublic() {
        // Only VIEWER counts as public. A default of ADMINISTRATOR or EDITOR returns false here.
        return this.defaultRoleKey == DefaultRoleKey.VIEWER;
    }

    /**
     * Convert this RoleMapDefinitionFacade to a CDT value.
     */
    @SuppressWarnings("unchecked")
    public Value<Record> getValue() {
        // Builds a new CDT on every call, so the value reflects the state at that moment.
        return API.typedValueToValue(build().toTypedValue());
    }

    /**
     * Add all entries of the specified role map, inherited or not, as inherited entries of the receiver, and optionally copy
     * its default-for-all-users role.
     */
    public RoleMapDefinitionFacade mergeWithInheritedRoleMap(RoleMapDefinitionFacade inheritedRoleMap, boolean inheritDefaultForAllUsers) {
        // Both the inherited and the direct members of the source become inherited members here.
        // For example, if the source has group 7 inherited and group 5 direct as EDITOR, the
        // receiver gains inherited EDITOR groups 7 then 5, unless they are already present. The
        // receiver's direct entries and inherit flag are left alone.
        for (RoleKey roleKey : RoleKey.values()) {
            List<Long> groupsToInherit = Lists.newArrayList();
            groupsToInherit.addAll(inheritedRoleMap.getInheritedGroupsInRole(roleKey));
            groupsToInherit.addAll(inheritedRoleMap.getGroupsInRole(roleKey));
            this.addInheritedGroupsToRole(roleKey, groupsToInherit);

            List<String> usersToInherit = Lists.newArrayList();
            usersToInherit.addAll(inheritedRoleMap.getInheritedUsersInRole(roleKey));
            usersToInherit.addAll(inheritedRoleMap.getUsersInRole(roleKey));
            this.addInheritedUsersToRole(roleKey, usersToInherit);
        }
        if (inheritDefaultForAllUsers) {
            this.setDefaultForAllUsers(inheritedRoleMap.getDefaultForAllUsers());
        }
        return this;
    }

    /**
     * Build a RoleMapDefinition CDT that represents the source lists.
     */
    public RoleMapDefinition build() {
        // The TypeService given at creation is used to build the CDT and every entry.
        RoleMapDefinition definition = new RoleMapDefinition(ts);
        definition.setEntries(buildEntries());
        definition.setInherit(this.inherit);
        // The default is stored as its string, so NONE is written as "none".
        definition.setDefaultForAllUsers(this.defaultRoleKey.getDefaultRole());
        return definition;
    }

    /**
     * Helper method to build the list of user and group entries for all roles.
     */
    private List<RoleMapEntry> buildEntries() {
        List<RoleMapEntry> entries = Lists.newArrayList();
        // Entries are ordered by role in enum declaration order. Within each role the order is
        // inherited groups, direct groups, inherited users, then direct users. A facade with
        // direct EDITOR group 5 and inherited ADMINISTRATOR user "u" therefore yields the
        // ADMINISTRATOR user entry first.
        for (RoleKey roleKey : RoleKey.values()) {
            entries.addAll(newGroupEntries(roleKey, this.inheritedGroupEntries.get(roleKey), true));
            entries.addAll(newGroupEntries(roleKey, this.groupEntries.get(roleKey), false));
            entries.addAll(newUserEntries(roleKey, this.inheritedUserEntries.get(roleKey), true));
            entries.addAll(newUserEntries(roleKey, this.userEntries.get(roleKey), false));
        }
        return entries;
    }

    private List<RoleMapEntry> newGroupEntries(RoleKey roleKey, Collection<Long> groupIds, boolean inherited) {
        String role = roleKey.getRole();
        List<RoleMapEntry> entries = Lists.newArrayListWithCapacity(groupIds.size());
        for (Long groupId : groupIds) {
            RoleMapEntry entry = newGroupEntry(role, groupId, inherited);
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Convenience method to create a new Role Map Entry for a group id and role
     */
    private RoleMapEntry newGroupEntry(String roleName, Long id, boolean inherited) {
        RoleMapEntry entry = new RoleMapEntry(ts);
        entry.setRoleName(roleName);
        entry.setUserOrGroup(new UserOrGroup(new GroupRefImpl(id)));
        entry.setInherited(inherited);
        return entry;
    }

    private List<RoleMapEntry> newUserEntries(RoleKey roleKey, Collection<String> usernames, boolean inherited) {
        String role = roleKey.getRole();
        List<RoleMapEntry> entries = Lists.newArrayListWithCapacity(usernames.size());
        for (String username : usernames) {
            RoleMapEntry entry = newUserEntry(role, username, inherited);
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Convenience method to create a new Role Map Entry for a username and role
     */
    private RoleMapEntry newUserEntry(String roleName, String username, boolean inherited) {
        RoleMapEntry entry = new RoleMapEntry(ts);
        entry.setRoleName(roleName);
        // The user reference is built from the username alone. Its second argument is null.
        entry.setUserOrGroup(new UserOrGroup(new UserRefImpl(username, null)));
        entry.setInherited(inherited);
        return entry;
    }

    /**
     * Uses the same six fields as equals; the TypeService is left out. Set equality ignores order,
     * so two facades with the same members added in different orders are equal and hash alike,
     * even though build orders their entries differently.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.defaultRoleKey == null) ? 0 : this.defaultRoleKey.hashCode());
        result = prime * result + ((this.groupEntries == null) ? 0 : this.groupEntries.hashCode());
        result = prime * result + ((this.inherit == null) ? 0 : this.inherit.hashCode());
        result = prime * result + ((this.userEntries == null) ? 0 : this.userEntries.hashCode());
        result = prime * result + ((this.inheritedGroupEntries == null) ? 0 : this.inheritedGroupEntries.hashCode());
        result = prime * result + ((this.inheritedUserEntries == null) ? 0 : this.inheritedUserEntries.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RoleMapDefinitionFacade other = (RoleMapDefinitionFacade) obj;
        // Compares the default role, inherit flag and all four member maps. Inherited and direct
        // members are compared separately, so the same group held as inherited in one facade and
        // as direct in another makes them unequal.
        return Objects.equals(this.defaultRoleKey, other.defaultRoleKey)
                && Objects.equals(this.inherit, other.inherit)
                && Objects.equals(this.groupEntries, other.groupEntries)
                && Objects.equals(this.userEntries, other.userEntries)
                && Objects.equals(this.inheritedGroupEntries, other.inheritedGroupEntries)
                && Objects.equals(this.inheritedUserEntries, other.inheritedUserEntries);
    }

    @Override
    public String toString() {
        return "RoleMapDefinitionFacade [defaultRoleKey=" + this.defaultRoleKey + ", inherit=" + this.inherit + ", groupEntries=" + this.groupEntries
                + ", userEntries=" + this.userEntries + ", inheritedGroupEntries=" + this.inheritedGroupEntries + ", inheritedUserEntries="
                + this.inheritedUserEntries + "]";
    }

}
