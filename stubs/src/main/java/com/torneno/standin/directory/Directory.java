// Stands in for the user and group directory of the engines: the users and groups of the settings
// and the group types and groups made since, with their members and administrators.
package com.torneno.standin.directory;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.authz.SystemRole;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.GroupRefImpl;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * The directory's data, read from the settings: {@code user.<username>=<first> <last>|<email>|sysadmin}
 * (or {@code |plain}) and {@code group.<id>=<name>|<uuid>|<member usernames, comma separated>}
 * (the uuid may be empty). It holds the user "Administrator", a system administrator, the group
 * type "###GROUPS_CUSTOM_NAME" of the settings' groups and the system group of the quick app
 * creators, and gives each user's security context.
 */
public class Directory {
  static final String CUSTOM_GROUP_TYPE = "###GROUPS_CUSTOM_NAME";

  final Map<Long, ObjectRows.Entry> groupTypes = new ConcurrentSkipListMap<>();
  final Map<Long, GroupEntry> groups = new ConcurrentSkipListMap<>();
  final AtomicLong nextGroupTypeId = new AtomicLong(1);
  final AtomicLong nextGroupId;
  private final DirectoryUserService users;

  /**
   * A group with its type, policies, parent, members and administrators.
   */
  static final class GroupEntry extends ObjectRows.Entry {
    final Long typeId;
    Long parentId;
    Long memberPolicyId = Group.MEMBERPOLICY_CLOSED;
    Long securityMapId = Group.SECURITYMAP_TEAM;
    Long viewingPolicyId = Group.VIEWINGPOLICY_LOW;
    final Set<String> memberUsers = ConcurrentHashMap.newKeySet();
    final Set<Long> memberGroups = ConcurrentHashMap.newKeySet();
    final Set<String> adminUsers = ConcurrentHashMap.newKeySet();
    final Set<Long> adminGroups = ConcurrentHashMap.newKeySet();

    GroupEntry(Long id, String uuid, String name, String description, Long typeId, String creator) {
      super(id, uuid, name, description, creator);
      this.typeId = typeId;
    }

    boolean isSystem() {
      return uuid.startsWith("SYSTEM_");
    }

    Group toGroup() {
      Group group = new Group(typeId, name);
      group.setId(id);
      group.setUuid(uuid);
      group.setDescription(description);
      group.setMemberPolicyId(memberPolicyId);
      group.setSecurityMapId(securityMapId);
      group.setViewingPolicyId(viewingPolicyId);
      group.setParentId(parentId);
      group.setCreator(creator);
      return group;
    }
  }

  Directory(Properties settings) {
    String admin = ServiceContextFactory.ADMINISTRATOR;
    Map<String, Boolean> sysAdmins = new HashMap<>();
    sysAdmins.put(admin, true);
    settings.stringPropertyNames().stream().filter(k -> k.startsWith("user.")).forEach(k -> {
      String[] fields = settings.getProperty(k).split("\\|", -1);
      sysAdmins.put(k.substring(5), fields.length > 2 && "sysadmin".equals(fields[2].trim()));
    });
    users = new DirectoryUserService(Collections.unmodifiableMap(sysAdmins));
    Long custom = nextGroupTypeId.getAndIncrement();
    groupTypes.put(custom, new ObjectRows.Entry(custom, UUID.randomUUID().toString(), CUSTOM_GROUP_TYPE, null, admin));
    SystemRole qac = SystemRole.QUICK_APP_CREATOR;
    groups.put(qac.getGroupId(), new GroupEntry(qac.getGroupId(), qac.getGroupUuid(), "Quick App Creators", null, custom, admin));
    settings.stringPropertyNames().stream().filter(k -> k.startsWith("group.")).forEach(k -> {
      Long id = Long.valueOf(k.substring(6));
      String[] fields = settings.getProperty(k).split("\\|", -1);
      String uuid = fields.length > 1 && !fields[1].isBlank() ? fields[1].trim()
        : groups.containsKey(id) ? groups.get(id).uuid : UUID.randomUUID().toString();
      GroupEntry group = new GroupEntry(id, uuid, fields[0].trim(), null, custom, admin);
      for (String member : fields.length > 2 ? fields[2].split(",") : new String[0]) {
        Preconditions.checkArgument(member.isBlank() || users.exists(member.trim()), "Group %s names no user %s", k, member);
        if (!member.isBlank()) {
          group.memberUsers.add(member.trim());
        }
      }
      groups.put(id, group);
    });
    nextGroupId = new AtomicLong(groups.keySet().stream().mapToLong(Long::longValue).max().getAsLong() + 1);
  }

  DirectoryUserService getUsers() {
    return users;
  }

  /**
   * Whether the user is a member of the group, directly or through its member groups.
   */
  boolean isMember(String username, GroupEntry group) {
    return isMember(username, group, new HashSet<>());
  }

  private boolean isMember(String username, GroupEntry group, Set<Long> seen) {
    if (group == null || !seen.add(group.id)) {
      return false;
    }
    return group.memberUsers.contains(username) || group.memberGroups.stream().anyMatch(m -> isMember(username, groups.get(m), seen));
  }

  /**
   * System administrators administer every group; others the groups whose administrators, or
   * whose parents' administrators, name them or a group they belong to.
   */
  boolean administers(SecurityContext sc, GroupEntry group) {
    if (sc.isSysAdmin()) {
      return true;
    }
    for (GroupEntry g = group; g != null; g = g.parentId == null ? null : groups.get(g.parentId)) {
      if (g.adminUsers.contains(sc.getName()) || g.adminGroups.stream().anyMatch(a -> isMember(sc.getName(), groups.get(a)))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Everyone sees a group of the low viewing policy; its members and administrators see any group.
   */
  boolean canView(SecurityContext sc, GroupEntry group) {
    return Group.VIEWINGPOLICY_LOW.equals(group.viewingPolicyId) || isMember(sc.getName(), group) || administers(sc, group);
  }

  GroupEntry groupByUuid(String uuid) {
    return groups.values().stream().filter(g -> g.uuid.equals(uuid)).findFirst().orElse(null);
  }

  /**
   * The security context of a user of the directory, with the groups the user belongs to now.
   *
   * @throws IllegalArgumentException when the directory has no such user
   */
  public SecurityContext securityContext(String username) {
    Preconditions.checkArgument(users.exists(username), "No user is named %s", username);
    Set<GroupRef> memberOf = groups.values().stream().filter(g -> isMember(username, g))
      .<GroupRef>map(g -> new GroupRefImpl(g.id, g.uuid)).collect(Collectors.toSet());
    return new SecurityContext(users.getUserRef(username), users.isSysAdmin(username), memberOf);
  }

  /**
   * The context of the user a call runs as: the named user, or with no name the current one (the
   * administrator while nobody is signed in). The current user keeps the rights the call runs
   * with (see SpringSecurityContextHelper.runAsAdmin).
   */
  SecurityContext actor(String username) {
    SecurityContext current;
    try {
      current = SpringSecurityContextHelper.getCurrentSecurityContext();
    } catch (IllegalStateException noneSignedIn) {
      return securityContext(username != null ? username : ServiceContextFactory.ADMINISTRATOR);
    }
    String name = username != null ? username : current.getName();
    if (!name.equals(current.getName())) {
      return securityContext(name);
    }
    if (!users.exists(name)) {
      return current;
    }
    SecurityContext sc = securityContext(name);
    return current.isSysAdmin() && !sc.isSysAdmin() ? new SecurityContext(sc.getUserRef(), true, sc.getMemberGroupRefs()) : sc;
  }
}
