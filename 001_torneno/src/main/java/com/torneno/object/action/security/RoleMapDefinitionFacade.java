/*
 * Holds a role map as plain usernames and group ids per role, and converts it to and from the
 * RoleMapDefinition record. A facade is filled by fromDefinition, the add methods or
 * mergeWithInheritedRoleMap, and each of these appends to the current contents rather than
 * replacing them. build or getValue then turns the facade back into a definition. Each of the four
 * kinds of entry (direct or inherited, user or group) is held twice per role. A deduplicating,
 * insertion-ordered set drives build, equals and the plain getters. A list keeps every duplicate
 * for the WithDuplicates getters.
 */
package com.torneno.object.action.security;

import com.torneno.core.expr.portable.Value;
import com.torneno.type.cdt.value.RoleMapDefinition;
import com.torneno.type.cdt.value.RoleMapEntry;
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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Facade class to translate between a {@link RoleMapDefinition} CDT and an easier to consume Java object that only
 * contains user and group ids. When building {@link RoleMapDefinition} CDTs from a {@link RoleMapDefinitionFacade}, it
 * will only populate roleName, userOrGroup, and inherit.
 */
public final class RoleMapDefinitionFacade {

  /**
   * Each constant carries the role-name string stored in a RoleMapEntry, and the declaration order
   * fixes the order in which build emits roles.
   */
  public enum RoleKey {
    ADMINISTRATOR("administrator"), 
    EDITOR("editor"), 
    AUDITOR("auditor"), 
    MANAGER("manager"),
    VIEWER("viewer"), 
    INITIATOR("initiator"), 
    PROD_DATA_STEWARD("prodDataSteward"), 
    DATA_STEWARD("dataSteward"),
    DENY("deny");

    /**
     * Filled once in the static block from every constant, so get is a single lookup from role
     * name to constant.
     */
    private static final Map<String, RoleKey> ROLE_TO_ROLE_KEY;
    private String role;

    static {
      ROLE_TO_ROLE_KEY = Maps.newHashMap();
      for (RoleKey roleKey : RoleKey.values()) {
        ROLE_TO_ROLE_KEY.put(roleKey.getRole(), roleKey);
      }
    }

    RoleKey(String role) {
      this.role = role;
    }

    public String getRole () {
      return this.role;
    }

    /**
     * Returns null for a name that matches no constant, and the match is case-sensitive, so
     * "Administrator" also gives null.
     */
    public static RoleKey get(String role) {
      return ROLE_TO_ROLE_KEY.get(role);
    }
  }

  /**
   * Values for the record's default-for-all-users string; NONE is also the fallback for anything
   * unrecognised.
   */
  public enum DefaultRoleKey {
    ADMINISTRATOR("administrator"), 
    EDITOR("editor"), 
    VIEWER("viewer"),
    NONE("none");
    
    private static final Map<String, DefaultRoleKey> DEFAULT_ROLE_TO_KEY;
    String defaultRole;
    
    static {
      DEFAULT_ROLE_TO_KEY = Maps.newHashMap();
      for (DefaultRoleKey defaultRoleKey : DefaultRoleKey.values()) {
        DEFAULT_ROLE_TO_KEY.put(defaultRoleKey.getDefaultRole(), defaultRoleKey);
      }
    }
    
    DefaultRoleKey(String defaultRole){
      this.defaultRole = defaultRole;
    }
    
    public String getDefaultRole() {
      return this.defaultRole;
    }
    
    /**
     * Any string not in the map resolves to NONE rather than null, including null itself, since a
     * HashMap accepts a null key. A definition with a null default therefore reads as NONE.
     */
    public static DefaultRoleKey get(String defaultRole){
      DefaultRoleKey defaultRoleKey = DEFAULT_ROLE_TO_KEY.get(defaultRole);
      return defaultRoleKey == null ? NONE : defaultRoleKey;
    }
    
    public static DefaultRoleKey getDefault(){
      return NONE;
    }
  }

  /**
   * An untouched facade builds with default "none", a null inherit flag and no entries.
   */
  private DefaultRoleKey defaultRoleKey = DefaultRoleKey.NONE;
  private Boolean inherit = null;
  /**
   * Each map has a fixed key set with one key per RoleKey, and only the per-role collections
   * inside it are mutable. get(roleKey) therefore never yields null for a real constant.
   */
  private final Map<RoleKey, Set<Long>> groupEntries = emptyEntriesMap();
  private final Map<RoleKey, Set<String>> userEntries = emptyEntriesMap();
  private final Map<RoleKey, Set<Long>> inheritedGroupEntries = emptyEntriesMap();
  private final Map<RoleKey, Set<String>> inheritedUserEntries = emptyEntriesMap();
  //with duplicates
  private final Map<RoleKey, List<Long>> groupEntriesWithDuplicates = emptyEntriesMapList();
  private final Map<RoleKey, List<String>> userEntriesWithDuplicates = emptyEntriesMapList();
  private final Map<RoleKey, List<Long>> inheritedGroupEntriesWithDuplicates = emptyEntriesMapList();
  private final Map<RoleKey, List<String>> inheritedUserEntriesWithDuplicates = emptyEntriesMapList();

  /**
   * Each call creates fresh LinkedHashSets, so no two fields or facades share a set; the linked
   * sets preserve first-insertion order for build and the getters.
   */
  private static <T> Map<RoleKey, Set<T>> emptyEntriesMap() {
    final ImmutableMap.Builder<RoleKey, Set<T>> builder = ImmutableMap.builder();
    for (final RoleKey roleKey : RoleKey.values()) {
      builder.put(roleKey, Sets.<T> newLinkedHashSet());
    }
    return builder.build();
  }
  /**
   * Same as emptyEntriesMap but with LinkedLists, which accept repeated values.
   */
  private static <T> Map<RoleKey, List<T>> emptyEntriesMapList() {
    final ImmutableMap.Builder<RoleKey, List<T>> builder = ImmutableMap.builder();
    for (final RoleKey roleKey : RoleKey.values()) {
      builder.put(roleKey, Lists.<T> newLinkedList());
    }
    return builder.build();
  }

  private RoleMapDefinitionFacade() {
  }

  /**
   * The constructor is private, so every facade starts empty from here before being filled.
   */
  public static RoleMapDefinitionFacade facade() {
    return new RoleMapDefinitionFacade();
  }

  /**
   * Overwrites the default and inherit flag, then appends each entry to the bucket chosen by its
   * inherited flag and by whether its value is a GroupRef; any other value is handled as a
   * UserRef. Role names are expected to be RoleKey strings, because RoleKey.get returns null
   * otherwise. For example, two direct EDITOR entries for group 7 leave {7} in groupEntries and
   * [7, 7] in the duplicate list.
   */
  public RoleMapDefinitionFacade fromDefinition(RoleMapDefinition definition) {
    setDefaultForAllUsers(DefaultRoleKey.get(definition.getDefaultForAllUsers()));
    setInherit(definition.isInherit());
    final List<RoleMapEntry> entries = definition.getEntries();
    for (final RoleMapEntry entry : entries) {
      final String role = entry.getRoleName();
      final RoleKey roleKey = RoleKey.get(role);
      final UserOrGroup userOrGroup = entry.getUserOrGroup();
      if (entry.isInherited()) {
        if (userOrGroup.getValue() instanceof GroupRef) {
          final GroupRef groupRef = ((GroupRef) userOrGroup.getValue());
          inheritedGroupEntries.get(roleKey).add(groupRef.getId());
          inheritedGroupEntriesWithDuplicates.get(roleKey).add(groupRef.getId());
        } else {
          final UserRef userRef = ((UserRef) userOrGroup.getValue());
          inheritedUserEntries.get(roleKey).add(userRef.getId());
          inheritedUserEntriesWithDuplicates.get(roleKey).add(userRef.getId());
        }
      } else {
        if (userOrGroup.getValue() instanceof GroupRef) {
          final GroupRef groupRef = ((GroupRef) userOrGroup.getValue());
          groupEntries.get(roleKey).add(groupRef.getId());
          groupEntriesWithDuplicates.get(roleKey).add(groupRef.getId());
        } else {
          final UserRef userRef = ((UserRef) userOrGroup.getValue());
          userEntries.get(roleKey).add(userRef.getId());
          userEntriesWithDuplicates.get(roleKey).add(userRef.getId());
        }
      }
    }
    return this;
  }

  /**
   * Appends to both the set and the duplicate list of the role, and the array overload below does
   * the same element by element.
   */
  public RoleMapDefinitionFacade addGroupsToRole(RoleKey roleKey, List<Long> groupIds) {
    groupEntries.get(roleKey).addAll(groupIds);
    groupEntriesWithDuplicates.get(roleKey).addAll(groupIds);
    return this;
  }

  public RoleMapDefinitionFacade addGroupsToRole(RoleKey roleKey, Long[] groupIds) {
    final Set<Long> set = groupEntries.get(roleKey);
    final List<Long> list = groupEntriesWithDuplicates.get(roleKey);
    for (Long groupId : groupIds) {
      set.add(groupId);
      list.add(groupId);
    }
    return this;
  }

  public RoleMapDefinitionFacade addUsersToRole(RoleKey roleKey, List<String> usernames) {
    userEntries.get(roleKey).addAll(usernames);
    userEntriesWithDuplicates.get(roleKey).addAll(usernames);
    return this;
  }

  public RoleMapDefinitionFacade addUsersToRole(RoleKey roleKey, String[] usernames) {
    final Set<String> set = userEntries.get(roleKey);
    final List<String> list = userEntriesWithDuplicates.get(roleKey);
    for (String username : usernames) {
      set.add(username);
      list.add(username);
    }
    return this;
  }

  /**
   * Inherited counterpart of addGroupsToRole; it fills only the inherited set and list, which
   * build marks as inherited entries.
   */
  public RoleMapDefinitionFacade addInheritedGroupsToRole(RoleKey roleKey, List<Long> groupIds) {
    inheritedGroupEntries.get(roleKey).addAll(groupIds);
    inheritedGroupEntriesWithDuplicates.get(roleKey).addAll(groupIds);
    return this;
  }

  public RoleMapDefinitionFacade addInheritedGroupsToRole(RoleKey roleKey, Long[] groupIds) {
    final Set<Long> set = inheritedGroupEntries.get(roleKey);
    final List<Long> list = inheritedGroupEntriesWithDuplicates.get(roleKey);
    for (Long groupId : groupIds) {
      set.add(groupId);
      list.add(groupId);
    }
    return this;
  }

  public RoleMapDefinitionFacade addInheritedUsersToRole(RoleKey roleKey, List<String> usernames) {
    inheritedUserEntries.get(roleKey).addAll(usernames);
    inheritedUserEntriesWithDuplicates.get(roleKey).addAll(usernames);
    return this;
  }

  public RoleMapDefinitionFacade addInheritedUsersToRole(RoleKey roleKey, String[] usernames) {
    final Set<String> set = inheritedUserEntries.get(roleKey);
    final List<String> list = inheritedUserEntriesWithDuplicates.get(roleKey);
    for (String username : usernames) {
      set.add(username);
      list.add(username);
    }
    return this;
  }

  /**
   * Removes the given names from the direct user entries of every role except DATA_STEWARD, in
   * both the sets and the duplicate lists; groups and inherited users are untouched. A list's
   * removeAll drops every occurrence, so ["a", "b", "a"] minus ["a"] leaves ["b"].
   */
  public RoleMapDefinitionFacade removeUsersExceptFromDataStewardRole(List<String> usernames) {
    userEntries.entrySet().stream().
        filter(userEntry -> !userEntry.getKey().equals(RoleKey.DATA_STEWARD)).
        forEach(userEntry -> userEntry.getValue().removeAll(usernames));
    userEntriesWithDuplicates.entrySet().stream().
        filter(userEntryWithDuplicates -> !userEntryWithDuplicates.getKey().equals(RoleKey.DATA_STEWARD)).
        forEach(userEntryWithDuplicates -> userEntryWithDuplicates.getValue().removeAll(usernames));
    return this;
  }

  /**
   * Returns a new ArrayList copied from the set, so each id appears once in first-added order, and
   * changing the result does not reach the facade.
   */
  public List<Long> getGroupsInRole(RoleKey roleKey) {
    return Lists.newArrayList(groupEntries.get(roleKey));
  }

  public List<String> getUsersInRole(RoleKey roleKey) {
    return Lists.newArrayList(userEntries.get(roleKey));
  }

  public List<Long> getInheritedGroupsInRole(RoleKey roleKey) {
    return Lists.newArrayList(inheritedGroupEntries.get(roleKey));
  }

  public List<String> getInheritedUsersInRole(RoleKey roleKey) {
    return Lists.newArrayList(inheritedUserEntries.get(roleKey));
  }

  /**
   * Returns a read-only view of the live list rather than a copy, so later add calls show through
   * it, but the caller cannot modify it.
   */
  public List<Long> getGroupsInRoleWithDuplicates(RoleKey roleKey) {
    return Collections.unmodifiableList(groupEntriesWithDuplicates.get(roleKey));
  }

  public List<String> getUsersInRoleWithDuplicates(RoleKey roleKey) {
    return Collections.unmodifiableList(userEntriesWithDuplicates.get(roleKey));
  }

  public List<Long> getInheritedGroupsInRoleWithDuplicates(RoleKey roleKey) {
    return Collections.unmodifiableList(inheritedGroupEntriesWithDuplicates.get(roleKey));
  }

  public List<String> getInheritedUsersInRoleWithDuplicates(RoleKey roleKey) {
    return Collections.unmodifiableList(inheritedUserEntriesWithDuplicates.get(roleKey));
  }

  /**
   * null is accepted and is written unchanged into the built definition.
   */
  public RoleMapDefinitionFacade setInherit(Boolean inherit) {
    this.inherit = inherit;
    return this;
  }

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
   * Only VIEWER counts as public; ADMINISTRATOR or EDITOR as the default return false.
   */
  public boolean isPublic() {
    return this.defaultRoleKey == DefaultRoleKey.VIEWER;
  }

  /**
   * Builds a fresh RoleMapDefinition on every call before converting it.
   */
  public Value<com.torneno.core.data.Record> getValue() {
    final RoleMapDefinition roleMapDefinition = build();
    return roleMapDefinition.toValue();
  }

  /**
   * For each role, the other facade's inherited entries and then its direct entries are all added
   * here as inherited, so a parent's direct grants become this facade's inherited grants. The sets
   * absorb repeats while the lists keep them. A group 5 that is both direct and inherited for
   * EDITOR in the parent becomes {5} in the inherited set and [5, 5] in the duplicate list. This
   * facade's direct entries and inherit flag stay as they are, and the default is copied only when
   * inheritDefaultForAllUsers is true.
   */
  public RoleMapDefinitionFacade mergeWithInheritedRoleMap(RoleMapDefinitionFacade inheritedRoleMap,
      boolean inheritDefaultForAllUsers) {
    for (final RoleKey roleKey : RoleKey.values()) {
      final List<Long> groupsToInherit = Lists.newArrayList();
      groupsToInherit.addAll(inheritedRoleMap.getInheritedGroupsInRole(roleKey));
      groupsToInherit.addAll(inheritedRoleMap.getGroupsInRole(roleKey));
      addInheritedGroupsToRole(roleKey, groupsToInherit);

      final List<String> usersToInherit = Lists.newArrayList();
      usersToInherit.addAll(inheritedRoleMap.getInheritedUsersInRole(roleKey));
      usersToInherit.addAll(inheritedRoleMap.getUsersInRole(roleKey));
      addInheritedUsersToRole(roleKey, usersToInherit);
    }
    if (inheritDefaultForAllUsers) {
      setDefaultForAllUsers(inheritedRoleMap.getDefaultForAllUsers());
    }
    return this;
  }

  /**
   * Built from the sets only, so repeat occurrences recorded in the lists are not written out, and
   * each id appears at most once per role and kind.
   */
  public RoleMapDefinition build() {
    final RoleMapDefinition definition = new RoleMapDefinition();
    definition.setEntries(buildEntries());
    definition.setInherit(inherit);
    definition.setDefaultForAllUsers(defaultRoleKey.getDefaultRole());
    return definition;
  }

  /**
   * Emits roles in RoleKey declaration order. Within a role it emits inherited groups, direct
   * groups, inherited users, then direct users. A definition read through fromDefinition can
   * therefore come back reordered.
   */
  private List<RoleMapEntry> buildEntries() {
    final List<RoleMapEntry> entries = Lists.newArrayList();
    for (final RoleKey roleKey : RoleKey.values()) {
      entries.addAll(newGroupEntries(roleKey, inheritedGroupEntries.get(roleKey), true));
      entries.addAll(newGroupEntries(roleKey, groupEntries.get(roleKey), false));
      entries.addAll(newUserEntries(roleKey, inheritedUserEntries.get(roleKey), true));
      entries.addAll(newUserEntries(roleKey, userEntries.get(roleKey), false));
    }
    return entries;
  }

  /**
   * Keeps the iteration order of the collection, and an empty collection yields an empty list.
   */
  private List<RoleMapEntry> newGroupEntries(RoleKey roleKey, Collection<Long> groupIds, boolean inherited) {
    final String role = roleKey.getRole();
    final List<RoleMapEntry> entries = Lists.newArrayListWithCapacity(groupIds.size());
    for (final Long groupId : groupIds) {
      final RoleMapEntry entry = newGroupEntry(role, groupId, inherited);
      entries.add(entry);
    }
    return entries;
  }

  private RoleMapEntry newGroupEntry(String roleName, Long id, boolean inherited) {
    final RoleMapEntry entry = new RoleMapEntry();
    entry.setRoleName(roleName);
    entry.setUserOrGroup(new UserOrGroup(new GroupRefImpl(id)));
    entry.setInherited(inherited);
    return entry;
  }

  private List<RoleMapEntry> newUserEntries(RoleKey roleKey, Collection<String> usernames, boolean inherited) {
    final String role = roleKey.getRole();
    final List<RoleMapEntry> entries = Lists.newArrayListWithCapacity(usernames.size());
    for (final String username : usernames) {
      final RoleMapEntry entry = newUserEntry(role, username, inherited);
      entries.add(entry);
    }
    return entries;
  }

  private RoleMapEntry newUserEntry(String roleName, String username, boolean inherited) {
    final RoleMapEntry entry = new RoleMapEntry();
    entry.setRoleName(roleName);
    entry.setUserOrGroup(new UserOrGroup(new UserRefImpl(username, null)));
    entry.setInherited(inherited);
    return entry;
  }

  /**
   * Looks at direct user entries only; inherited users are checked by hasInheritedIndividualUsers,
   * and groups by neither.
   */
  public boolean hasIndividualUsers() {
    return userEntries.values().stream().anyMatch(users -> !users.isEmpty());
  }

  public boolean hasInheritedIndividualUsers() {
    return inheritedUserEntries.values().stream().anyMatch(users -> !users.isEmpty());
  }

  /**
   * Hashes exactly the fields that equals compares and leaves out the duplicate lists, which keeps
   * the two methods consistent.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((defaultRoleKey == null) ? 0 : defaultRoleKey.hashCode());
    result = prime * result + ((groupEntries == null) ? 0 : groupEntries.hashCode());
    result = prime * result + ((inherit == null) ? 0 : inherit.hashCode());
    result = prime * result + ((userEntries == null) ? 0 : userEntries.hashCode());
    result = prime * result + ((inheritedGroupEntries == null) ? 0 : inheritedGroupEntries.hashCode());
    result = prime * result + ((inheritedUserEntries == null) ? 0 : inheritedUserEntries.hashCode());
    return result;
  }

  /**
   * Set equality ignores order and the duplicate lists are not compared, so facades that differ
   * only in entry order or repeat counts are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    final RoleMapDefinitionFacade other = (RoleMapDefinitionFacade) obj;
    return Objects.equals(defaultRoleKey, other.defaultRoleKey) && 
        Objects.equals(inherit, other.inherit) && 
        Objects.equals(groupEntries, other.groupEntries) && 
        Objects.equals(userEntries, other.userEntries) && 
        Objects.equals(inheritedGroupEntries, other.inheritedGroupEntries) && 
        Objects.equals(inheritedUserEntries, other.inheritedUserEntries);
  }

  @Override
  public String toString() {
    return "RoleMapDefinitionFacade [defaultRoleKey=" + defaultRoleKey + ", inherit=" + inherit + ", groupEntries="
        + groupEntries + ", userEntries=" + userEntries + ", inheritedGroupEntries=" + inheritedGroupEntries
        + ", inheritedUserEntries=" + inheritedUserEntries + "]";
  }

}
