// Stands in for the group directory engine's services: groups and group types, members,
// administrators and the object queries over them.
package com.torneno.standin.directory;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.GroupAndDirectReferences;
import com.torneno.ag.GroupRoleMap;
import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.selector.Transform;
import com.torneno.security.auth.SecurityContext;
import com.torneno.standin.directory.Directory.GroupEntry;
import com.torneno.suiteapi.common.Credentials;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.DuplicateNameException;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.GroupsExtantException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupTypeException;
import com.torneno.suiteapi.common.exceptions.InvalidMemberPolicyException;
import com.torneno.suiteapi.common.exceptions.InvalidNameException;
import com.torneno.suiteapi.common.exceptions.InvalidParentException;
import com.torneno.suiteapi.common.exceptions.InvalidSecurityMapException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.InvalidViewingPolicyException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.SystemGroupException;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupType;
import com.torneno.suiteapi.personalization.GroupTypeService;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.GroupRefImpl;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The group directory's services as one user calls them: system administrators may do all,
 * others what the groups' administrators and viewing policies allow. A group's creator
 * administers it; a group type's creator may delete it.
 */
public class GroupDirectoryService implements ExtendedGroupService, GroupTypeService,
    com.torneno.security.user.service.GroupService {
  /**
   * Keeps groups and group types in the maps of the shared Directory, acting as the user the actor
   * supplier returns at each call. Most methods resolve an id through group, administered or
   * viewed, which throw InvalidGroupException for an unknown id and PrivilegeException when the
   * directory says the actor may not administer or see the group; only then do they read or change
   * the entry's member and administrator sets. Creating a group or group type, renaming a group,
   * deleting a group type and replacing a role map hold the directory's lock; the other changes do
   * not.
   */
  private static final int INVALID_ID = 0;
  private static final int INSUFFICIENT_PRIVILEGES = 1;
  private static final int VALID = 2;

  private final Directory directory;
  private final Supplier<SecurityContext> actor;

  GroupDirectoryService(Directory directory, Supplier<SecurityContext> actor) {
    this.directory = directory;
    this.actor = actor;
  }

  @Override
  public Long createGroup(Group group) throws DuplicateNameException, InvalidGroupTypeException, PrivilegeException,
      InvalidSecurityMapException, InvalidParentException, InvalidMemberPolicyException, InvalidViewingPolicyException,
      DuplicateUuidException, InvalidNameException {
    SecurityContext sc = actor.get();
    synchronized (directory) {
      checkName(directory.groups.values(), group.getGroupName(), null);
      if (!directory.groupTypes.containsKey(group.getGroupTypeId())) {
        throw new InvalidGroupTypeException("No group type has the id " + group.getGroupTypeId());
      }
      if (!isPolicy(group.getMemberPolicyId())) {
        throw new InvalidMemberPolicyException("Invalid member policy " + group.getMemberPolicyId());
      }
      if (!isPolicy(group.getSecurityMapId())) {
        throw new InvalidSecurityMapException("Invalid security map " + group.getSecurityMapId());
      }
      if (!isPolicy(group.getViewingPolicyId())) {
        throw new InvalidViewingPolicyException("Invalid viewing policy " + group.getViewingPolicyId());
      }
      if (group.getParentId() != null) {
        GroupEntry parent = directory.groups.get(group.getParentId());
        if (parent == null) {
          throw new InvalidParentException("No group has the id " + group.getParentId());
        }
        if (!directory.administers(sc, parent)) {
          throw denied(sc, parent.id, "add groups to");
        }
      }
      String uuid = Strings.isNullOrEmpty(group.getUuid()) ? UUID.randomUUID().toString() : group.getUuid();
      if (directory.groupByUuid(uuid) != null) {
        throw new DuplicateUuidException("A group has the uuid " + uuid);
      }
      GroupEntry entry = new GroupEntry(directory.nextGroupId.getAndIncrement(), uuid, group.getGroupName().trim(),
        group.getDescription(), group.getGroupTypeId(), group.getCreator() != null ? group.getCreator() : sc.getName());
      entry.parentId = group.getParentId();
      entry.memberPolicyId = group.getMemberPolicyId();
      entry.securityMapId = group.getSecurityMapId();
      entry.viewingPolicyId = group.getViewingPolicyId();
      entry.adminUsers.add(sc.getName());
      directory.groups.put(entry.id, entry);
      return entry.id;
    }
  }

  @Override
  public void updateGroup(Group group) throws DuplicateNameException, InvalidGroupException, PrivilegeException {
    synchronized (directory) {
      GroupEntry entry = administered(group.getId());
      try {
        checkName(directory.groups.values(), group.getGroupName(), entry.id);
      } catch (InvalidNameException e) {
        throw new InvalidGroupException(e.getMessage());
      }
      entry.name = group.getGroupName().trim();
      entry.description = group.getDescription();
    }
  }

  @Override
  public Group getGroup(Long id) throws InvalidGroupException, PrivilegeException {
    return viewed(id).toGroup();
  }

  /**
   * Groups that have the group as a member or administrator lose it; its child groups move to its
   * parent. A privilege failure is thrown as the cause of a runtime exception.
   */
  @Override
  public void deleteGroup(Long id) throws InvalidGroupException, SystemGroupException {
    SecurityContext sc = actor.get();
    GroupEntry entry = group(id);
    if (entry.isSystem()) {
      throw new SystemGroupException("The group " + entry.name + " is a system group");
    }
    if (!directory.administers(sc, entry)) {
      throw new AppianRuntimeException(denied(sc, id, "delete"), ErrorCode.APPIAN_OBJECT_ERROR, sc.getName(), id);
    }
    directory.groups.remove(id);
    for (GroupEntry g : directory.groups.values()) {
      g.memberGroups.remove(id);
      g.adminGroups.remove(id);
      if (id.equals(g.parentId)) {
        g.parentId = entry.parentId;
      }
    }
  }

  @Override
  public void addMemberGroups(Long[] groupIds, Long groupId) throws InvalidGroupException, PrivilegeException {
    administered(groupId).memberGroups.addAll(existingGroups(groupIds, groupId));
  }

  @Override
  public void addMemberUsers(String[] usernames, Long groupId) throws InvalidGroupException, InvalidUserException, PrivilegeException {
    administered(groupId).memberUsers.addAll(existingUsers(usernames));
  }

  @Override
  public void removeMemberGroups(Long[] groupIds, Long groupId) throws InvalidGroupException, PrivilegeException {
    administered(groupId).memberGroups.removeAll(Arrays.asList(groupIds));
  }

  @Override
  public void removeMemberUsers(String[] usernames, Long groupId) throws InvalidGroupException, PrivilegeException {
    administered(groupId).memberUsers.removeAll(Arrays.asList(usernames));
  }

  @Override
  public void addAdminGroups(Long[] groupIds, Long groupId) throws InvalidGroupException, PrivilegeException {
    administered(groupId).adminGroups.addAll(existingGroups(groupIds, null));
  }

  @Override
  public void removeAdminUsers(String[] usernames, Long groupId) throws InvalidGroupException, PrivilegeException {
    administered(groupId).adminUsers.removeAll(Arrays.asList(usernames));
  }

  @Override
  public Long[] getDirectMemberGroupIds(Long groupId) throws InvalidGroupException, PrivilegeException {
    return viewed(groupId).memberGroups.toArray(new Long[0]);
  }

  @Override
  public String[] getDirectMemberUsernames(Long groupId) throws InvalidGroupException, PrivilegeException {
    return viewed(groupId).memberUsers.toArray(new String[0]);
  }

  @Override
  public Credentials getCachedCredentials() {
    return new Credentials(actor.get().getName());
  }

  /**
   * Each group's administrators, direct and inherited from its parents, in the order of the ids.
   */
  @Override
  public GroupRoleMap[] getGroupADRoleMap(Long[] groupIds) {
    SecurityContext sc = actor.get();
    GroupRoleMap[] roleMaps = new GroupRoleMap[groupIds.length];
    for (int i = 0; i < groupIds.length; i++) {
      GroupEntry entry = groupIds[i] == null ? null : directory.groups.get(groupIds[i]);
      GroupRoleMap roleMap = new GroupRoleMap();
      roleMap.setStatus(entry == null ? INVALID_ID : directory.canView(sc, entry) ? VALID : INSUFFICIENT_PRIVILEGES);
      if (roleMap.getStatus() == VALID) {
        roleMap.setGroups(entry.adminGroups.toArray(new Long[0]));
        roleMap.setUsers(entry.adminUsers.toArray(new String[0]));
        Set<Long> groups = new LinkedHashSet<>();
        Set<String> users = new LinkedHashSet<>();
        for (GroupEntry g = parent(entry); g != null; g = parent(g)) {
          groups.addAll(g.adminGroups);
          users.addAll(g.adminUsers);
        }
        roleMap.setInheritedGroups(groups.toArray(new Long[0]));
        roleMap.setInheritedUsers(users.toArray(new String[0]));
      }
      roleMaps[i] = roleMap;
    }
    return roleMaps;
  }

  /**
   * Sets the group's direct administrators. A group or user that does not exist makes the
   * group's id invalid.
   */
  @Override
  public void setRoleMap(Long groupId, GroupRoleMap roleMap) throws PrivilegeException, InvalidGroupException {
    GroupEntry entry = administered(groupId);
    List<Long> groups = existingGroups(roleMap.getGroups(), null);
    List<String> users;
    try {
      users = existingUsers(roleMap.getUsers());
    } catch (InvalidUserException e) {
      throw new InvalidGroupException(e.getMessage());
    }
    synchronized (directory) {
      entry.adminGroups.clear();
      entry.adminGroups.addAll(groups);
      entry.adminUsers.clear();
      entry.adminUsers.addAll(users);
    }
  }

  /**
   * The groups with those uuids, in their order; uuids of no group are left out.
   */
  @Override
  public GroupAndDirectReferences[] getValidGroupsAndDirectReferencesForUuids(String[] uuids) {
    return Arrays.stream(uuids).map(directory::groupByUuid).filter(Objects::nonNull)
      .map(g -> new GroupAndDirectReferences(g.toGroup())).toArray(GroupAndDirectReferences[]::new);
  }

  @Override
  public boolean isUserMember(String username, Long groupId) throws InvalidGroupException {
    return directory.isMember(username, group(groupId));
  }

  @Override
  public void addMemberUser(String username, Long groupId) throws InvalidGroupException, PrivilegeException {
    try {
      addMemberUsers(new String[] {username}, groupId);
    } catch (InvalidUserException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /**
   * The groups the user may see and all group types.
   */
  @Override
  public DictionarySubset getAppianObjects(Long[] typeIds, String[] uuids, Long[] versionIds, Long[] objectIds,
      Transform[] transforms, PagingInfo pagingInfo, Value value, Criteria criteria, String... properties) {
    SecurityContext sc = actor.get();
    List<Map<String, Value>> rows = new ArrayList<>();
    for (GroupEntry g : directory.groups.values()) {
      if (directory.canView(sc, g)) {
        Map<String, Value> row = g.row(Type.GROUP, "group", directory.administers(sc, g));
        ObjectRows.put(row, ObjectPropertyName.PARENT_ID, Type.INTEGER.valueOf(g.parentId == null ? null : g.parentId.intValue()));
        rows.add(row);
      }
    }
    for (ObjectRows.Entry t : directory.groupTypes.values()) {
      rows.add(t.row(Type.GROUP_TYPE, "groupType", sc.isSysAdmin() || sc.getName().equals(t.creator)));
    }
    return ObjectRows.select(rows, typeIds, uuids, versionIds, objectIds, pagingInfo, criteria, properties);
  }

  @Override
  public Long createGroupType(GroupType groupType) throws DuplicateNameException, InvalidNameException {
    synchronized (directory) {
      checkName(directory.groupTypes.values(), groupType.getGroupTypeName(), null);
      Long id = directory.nextGroupTypeId.getAndIncrement();
      directory.groupTypes.put(id, new ObjectRows.Entry(id, UUID.randomUUID().toString(), groupType.getGroupTypeName().trim(),
        groupType.getDescription(), groupType.getCreator() != null ? groupType.getCreator() : actor.get().getName()));
      return id;
    }
  }

  /**
   * Only system administrators and the type's creator may delete it; a privilege failure is
   * thrown as the cause of a runtime exception.
   */
  @Override
  public void deleteGroupType(Long id) throws InvalidGroupTypeException, GroupsExtantException {
    SecurityContext sc = actor.get();
    synchronized (directory) {
      ObjectRows.Entry type = groupType(id);
      if (!sc.isSysAdmin() && !sc.getName().equals(type.creator)) {
        throw new AppianRuntimeException(denied(sc, id, "delete"), ErrorCode.APPIAN_OBJECT_ERROR, sc.getName(), id);
      }
      if (directory.groups.values().stream().anyMatch(g -> id.equals(g.typeId))) {
        throw new GroupsExtantException("Groups of the type " + type.name + " exist");
      }
      directory.groupTypes.remove(id);
    }
  }

  /**
   * Null when no group type has the name.
   */
  @Override
  public Long getGroupTypeId(String name) {
    return directory.groupTypes.values().stream().filter(t -> t.name.equals(name)).map(t -> t.id).findFirst().orElse(null);
  }

  @Override
  public String getGroupTypeName(Long id) throws InvalidGroupTypeException {
    return groupType(id).name;
  }

  /**
   * The groups of those uuids that the directory holds.
   */
  @Override
  public Map<String, GroupRef> ensureGroupsExist(String[] groupUuids) {
    Map<String, GroupRef> refs = new LinkedHashMap<>();
    for (String uuid : groupUuids) {
      GroupEntry g = directory.groupByUuid(uuid);
      if (g != null) {
        refs.put(uuid, new GroupRefImpl(g.id, g.uuid));
      }
    }
    return refs;
  }

  private ObjectRows.Entry groupType(Long id) throws InvalidGroupTypeException {
    ObjectRows.Entry type = id == null ? null : directory.groupTypes.get(id);
    if (type == null) {
      throw new InvalidGroupTypeException("No group type has the id " + id);
    }
    return type;
  }

  private GroupEntry group(Long id) throws InvalidGroupException {
    GroupEntry entry = id == null ? null : directory.groups.get(id);
    if (entry == null) {
      throw new InvalidGroupException("No group has the id " + id);
    }
    return entry;
  }

  private GroupEntry parent(GroupEntry group) {
    return group.parentId == null ? null : directory.groups.get(group.parentId);
  }

  private GroupEntry administered(Long id) throws InvalidGroupException, PrivilegeException {
    SecurityContext sc = actor.get();
    GroupEntry entry = group(id);
    if (!directory.administers(sc, entry)) {
      throw denied(sc, id, "change");
    }
    return entry;
  }

  private GroupEntry viewed(Long id) throws InvalidGroupException, PrivilegeException {
    SecurityContext sc = actor.get();
    GroupEntry entry = group(id);
    if (!directory.canView(sc, entry)) {
      throw denied(sc, id, "see");
    }
    return entry;
  }

  /**
   * The ids, each of a group other than the one given.
   */
  private List<Long> existingGroups(Long[] ids, Long other) throws InvalidGroupException {
    List<Long> existing = new ArrayList<>();
    for (Long id : ids) {
      if (id == null || id.equals(other) || !directory.groups.containsKey(id)) {
        throw new InvalidGroupException("Not a valid group here: " + id);
      }
      existing.add(id);
    }
    return existing;
  }

  private List<String> existingUsers(String[] usernames) throws InvalidUserException {
    for (String username : usernames) {
      if (!directory.getUsers().exists(username)) {
        throw new InvalidUserException("No user is named " + username);
      }
    }
    return Arrays.asList(usernames);
  }

  private static boolean isPolicy(Long policy) {
    return policy != null && policy > 0;
  }

  /**
   * Names are required and unique, ignoring case.
   */
  private static void checkName(Collection<? extends ObjectRows.Entry> entries, String name, Long self)
      throws DuplicateNameException, InvalidNameException {
    if (Strings.isNullOrEmpty(name) || name.isBlank()) {
      throw new InvalidNameException("A name is required");
    }
    for (ObjectRows.Entry e : entries) {
      if (e.name.equalsIgnoreCase(name.trim()) && !e.id.equals(self)) {
        throw new DuplicateNameException("The name " + name + " is taken");
      }
    }
  }

  private static PrivilegeException denied(SecurityContext sc, Object id, String what) {
    return new PrivilegeException(sc.getName(), id, ErrorCode.APPIAN_OBJECT_ERROR, sc.getName() + " may not " + what + " " + id);
  }
}
