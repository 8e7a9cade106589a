/*
 * Creates and deletes groups and reads and writes their administrator role maps through the
 * extended group service, for the single group type id. save converts the DTO into a Group,
 * refuses an exclusive membership policy combined with a team security map, creates the group,
 * then adds member groups and after them member users. delete and setRoleMap report each failure
 * they catch in a result object instead of throwing. getRoleMaps and setRoleMap act only on the
 * administrator role. The current user's name from the service context becomes the creator and
 * appears in privilege error messages.
 */
package com.torneno.object.type;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.GroupRoleMap;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.exceptions.AppianException;
import com.torneno.object.action.create.ObjectSaveResult;
import com.torneno.object.action.delete.DeleteResult;
import com.torneno.object.action.security.ObjectSecuritySupport;
import com.torneno.object.action.security.RoleMapDefinitionFacade;
import com.torneno.object.action.security.RoleMapDefinitionFacade.RoleKey;
import com.torneno.object.action.security.RoleMapResult;
import com.torneno.object.action.security.RoleMapWriteResult;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.DuplicateNameException;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.GroupIsAttributeException;
import com.torneno.suiteapi.common.exceptions.InvalidAttributeException;
import com.torneno.suiteapi.common.exceptions.InvalidAttributeValueException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupTypeException;
import com.torneno.suiteapi.common.exceptions.InvalidMemberPolicyException;
import com.torneno.suiteapi.common.exceptions.InvalidNameException;
import com.torneno.suiteapi.common.exceptions.InvalidParentException;
import com.torneno.suiteapi.common.exceptions.InvalidSecurityMapException;
import com.torneno.suiteapi.common.exceptions.InvalidViewingPolicyException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.SystemGroupException;
import com.torneno.suiteapi.common.exceptions.UnsupportedAttributeTypeException;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.DtoGroup;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.UserOrGroup;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class GroupObjectType implements ObjectType<DtoGroup>, ObjectSecuritySupport {

  private final TypeService typeService;
  private final ExtendedGroupService groupService;
  private final ServiceContextProvider serviceContextProvider;

  /**
   * Status codes that getGroupADRoleMap reports for each group; getRoleMaps switches on them, and
   * any other status leaves that identifier out of the result entirely.
   */
  private static final int ROLEMAP_INVALID_ID = 0;
  private static final int ROLEMAP_INSUFFICIENT_PRIVILEGES = 1;
  private static final int ROLEMAP_VALID = 2;

  /**
   * An immutable one-element set, so getTypeIds can hand it out directly without callers being
   * able to change it.
   */
  private static final Set<Long> TYPE_IDS = ImmutableSet.<Long> builder().add(AppianTypeLong.GROUP).build();

  /**
   * Null dependencies fail here with NullPointerException rather than later on first use.
   */
  public GroupObjectType(TypeService typeService, ExtendedGroupService groupService, ServiceContextProvider serviceContextProvider) {
    this.typeService = Preconditions.checkNotNull(typeService);
    this.groupService = Preconditions.checkNotNull(groupService);
    this.serviceContextProvider = Preconditions.checkNotNull(serviceContextProvider);
  }

  @Override
  public Collection<Long> getTypeIds() {
    return TYPE_IDS;
  }

  @Override
  public ObjectSaveResult save(DtoGroup dtoGroup) throws AppianObjectActionException {
    Group group = groupFromDtoGroup(dtoGroup);
    // Checked before any service call, so this combination is refused without touching the group
    // service; it reuses the membership-policy error code.
    if (Group.MEMBERPOLICY_EXCLUSIVE.equals(group.getMemberPolicyId()) &&
            Group.SECURITYMAP_TEAM.equals(group.getSecurityMapId())) {
        throw new AppianObjectActionException(ErrorCode.CREATE_GROUP_ACT_INVALID_MEMBERSHIP_POLICY);
    }
    // Only creation is handled: the id is not set by groupFromDtoGroup, and a Group that does have
    // an id reaches the UnsupportedOperationException below.
    if (group.getId() == null) {
      Long groupId;
      try {
        groupId = groupService.createGroup(group);
      } catch (DuplicateNameException dne) {
        throw new AppianObjectActionException(ErrorCode.CREATE_GROUP_ACT_DUPLICATE_NAME, dne);
      } catch (InvalidGroupTypeException igte) {
        throw new AppianObjectActionException(ErrorCode.CREATE_GROUP_ACT_INVALID_GROUP_TYPE, igte);
      } catch (PrivilegeException pe) {
        throw new AppianObjectActionException(ErrorCode.INSUFFICIENT_PRIVILEGES_ADD_CREATE_GROUP_ACT, pe, serviceContextProvider.get().getName());
      } catch (InvalidSecurityMapException ismte) {
        throw new AppianObjectActionException(ErrorCode.CREATE_GROUP_ACT_INVALID_SECURITY_MAP, ismte);
      } catch (InvalidParentException ipe) {
        throw new AppianObjectActionException(ErrorCode.CREATE_GROUP_ACT_INVALID_PARENT_GROUP, ipe);
      } catch (InvalidMemberPolicyException impe) {
        throw new AppianObjectActionException(ErrorCode.CREATE_GROUP_ACT_INVALID_MEMBERSHIP_POLICY, impe);
      } catch (InvalidViewingPolicyException ivpe) {
        throw new AppianObjectActionException(ErrorCode.CREATE_GROUP_ACT_INVALID_VIEW_POLICY, ivpe);
      } catch (InvalidAttributeValueException | InvalidAttributeException | DuplicateUuidException | UnsupportedAttributeTypeException | InvalidNameException ex) {
        throw new AppianObjectRuntimeException("The group " + dtoGroup.getName() + " could not be created", ex);
      }
      // Members need the id that createGroup returns, so they are added only after creation.
      addMembers(groupId, dtoGroup.getMemberIds());
      return new ObjectSaveResult(new TypedValue(AppianTypeLong.GROUP, groupId));
    }
    throw new UnsupportedOperationException("Update not implemented yet for Group Object Type");
  }

  /**
   * Splits the mixed member list into group ids and usernames; groups are added first, so an
   * invalid username fails after member groups were already added, and any exception from either
   * call is rethrown as a runtime exception.
   */
  private void addMembers(Long groupId, List<UserOrGroup> members) {
    List<Long> groups = UserOrGroup.getGroupIds(members);
    List<String> usernames = UserOrGroup.getUsernames(members);
    try {
      groupService.addMemberGroups(groups.toArray(new Long[groups.size()]), groupId);
    } catch (Exception ex) {
      throw new AppianObjectRuntimeException("An invalid member group was specified", ex);
    }
    try {
      groupService.addMemberUsers(usernames.toArray(new String[usernames.size()]), groupId);
    } catch (Exception ex) {
      throw new AppianObjectRuntimeException("An invalid member user was specified", ex);
    }
  }

  @Override
  public DtoGroup objectFromTv(TypedValue tv) {
    return new DtoGroup(tv, typeService);
  }

  @Override
  public DeleteResult delete(TypedValue id) {
    // Declared outside the try so every catch branch can report it; if the value is not a Long the
    // cast throws, the generic branch catches it and the result carries a null id.
    Long longId = null;
    try {
      longId = (Long) id.getValue();
      groupService.deleteGroup(longId);
    } catch (InvalidGroupException e) {
      return DeleteResult.objectNotFound(longId, e.getMessage());
    } catch (SystemGroupException | GroupIsAttributeException e) {
      return DeleteResult.unexpectedException(longId, ((AppianException) e).getMessage());
    } catch (Exception e) {
      // Privilege failures arrive wrapped, so the cause is inspected: a wrapper whose cause is a
      // PrivilegeException gives insufficientPrivileges, anything else gives unexpectedException
      // with the wrapper's message.
      Throwable cause = e.getCause();
      if (cause instanceof PrivilegeException) {
        return DeleteResult.insufficientPrivileges(longId, cause.getMessage());
      } else {
        return DeleteResult.unexpectedException(longId, e.getMessage());
      }
    }
    return DeleteResult.success(longId);
  }

  /**
   * The policy and security map ids are unboxed with longValue, so a DTO missing any of them
   * throws NullPointerException; only the parent is optional and becomes null when absent.
   */
  private Group groupFromDtoGroup(DtoGroup dtoGroup) {
    Group group = new Group();
    group.setGroupName(dtoGroup.getName());
    group.setDescription(dtoGroup.getDescription());
    // The group type reference's id is cast to Long, so a reference holding another type fails
    // here with ClassCastException.
    group.setGroupTypeId((Long) dtoGroup.getGroupTypeId().getId());
    group.setMemberPolicyId(dtoGroup.getMemberPolicyId().longValue());
    group.setSecurityMapId(dtoGroup.getSecurityMapId().longValue());
    group.setViewingPolicyId(dtoGroup.getViewingPolicyId().longValue());
    group.setCreator(serviceContextProvider.get().getName());
    GroupRef parentRef = dtoGroup.getParentId();
    Long parentId = parentRef == null ? null : (Long) parentRef.getId();
    group.setParentId(parentId);
    return group;
  }

  /**
   * Returns the administrator role map definitions of the given groups.
   *
   * @param identifiers The ids of the objects to retrieve role map definitions for
   * @return A result that captures the results of retrieving role map definitions for identifiers.
   */
  @Override
  public RoleMapResult getRoleMaps(Set<TypedValue> identifiers) {
    // Both reading and writing use only the administrator role.
    final RoleKey roleKey  = RoleKey.ADMINISTRATOR;
    final List<Long> groupIds = new ArrayList<>();

    // The set is copied to an array once so ids and identifiers share one order: the service's
    // i-th role map is paired with the i-th identifier, e.g. ids [7, 9] give rolemaps[1] for the
    // identifier holding 9.
    final TypedValue[] identifierTypedValues =identifiers.toArray(new TypedValue[identifiers.size()]);
    for (TypedValue identifier : identifierTypedValues) {
      Long groupId = (Long) (identifier.getValue());
      groupIds.add(groupId);
    }

    final RoleMapResult roleMapResult = RoleMapResult.getResultWithExpectedSize(identifierTypedValues.length);

    // Fetch the role maps of all groups in one call; each carries a status for its group
    final Long[] groupIdsArray = groupIds.toArray(new Long[groupIds.size()]);
    GroupRoleMap [] rolemaps = groupService.getGroupADRoleMap(groupIdsArray);

    int index = 0;
    for (GroupRoleMap rolemap : rolemaps) {
      TypedValue identifier = identifierTypedValues[index];

      // The numeric status is narrowed to int so it can be matched against the constants above.
      switch ((int)rolemap.getStatus()) {
        case ROLEMAP_INVALID_ID:
          roleMapResult.addInvalidId(identifier);
          break;
        case ROLEMAP_INSUFFICIENT_PRIVILEGES:
          roleMapResult.addInsufficientPrivilegesId(identifier);
          break;
        case ROLEMAP_VALID:
          // Direct and inherited groups and users are all recorded under the administrator key of
          // one facade for this identifier.
          RoleMapDefinitionFacade facade = RoleMapDefinitionFacade.facade(typeService)
                  .addGroupsToRole(roleKey, rolemap.getGroups())
                  .addUsersToRole(roleKey, rolemap.getUsers())
                  .addInheritedGroupsToRole(roleKey, rolemap.getInheritedGroups())
                  .addInheritedUsersToRole(roleKey, rolemap.getInheritedUsers());

          roleMapResult.addRoleMapDefinitionFacade(identifier, facade);
          break;
      }
      index++;
    }
    return roleMapResult;
  }

  /**
   * Sets the administrators of the given groups.
   *
   * @param identifiers The ids of the given objects to be updated
   * @param facade The contents of the new role map
   * @return A result that captures the results of updating role map definitions for identifiers.
   */
  @Override
  public RoleMapWriteResult setRoleMap(Collection<TypedValue> identifiers, RoleMapDefinitionFacade facade) {
    final RoleKey roleKey = RoleKey.ADMINISTRATOR;
    // Copied into sets to drop duplicates; the same administrator groups and users are written to
    // every identifier.
    Set<Long> groupIds = Sets.newHashSet(facade.getGroupsInRole(roleKey));
    Set<String> usernames = Sets.newHashSet(facade.getUsersInRole(roleKey));

    RoleMapWriteResult roleMapWriteResult = RoleMapWriteResult.getResultWithExpectedSize(identifiers.size());

    // Each identifier is updated on its own, so a privilege or invalid-group failure is recorded
    // for that identifier and the loop continues; other exceptions propagate.
    for (TypedValue identifier : identifiers) {
      Long groupId = (Long)(identifier.getValue());
      try {
        updateAdministrators(groupId, groupIds, usernames);
        roleMapWriteResult.addSuccessId(identifier);
      }
      catch (PrivilegeException e) {
        roleMapWriteResult.addInsufficientPrivilegesId(identifier);
      }
      catch (InvalidGroupException e) {
        roleMapWriteResult.addInvalidId(identifier);
      }
    }
    return roleMapWriteResult;
  }

  /**
   * Builds a fresh role map holding only the direct administrator groups and users; inherited
   * entries from the facade are not passed on.
   */
  private void updateAdministrators(Long groupId, Set<Long> newGroups, Set<String> newUsers)
          throws PrivilegeException, InvalidGroupException {
    GroupRoleMap roleMap = new GroupRoleMap();
    roleMap.setGroups(newGroups.toArray(new Long[newGroups.size()]));
    roleMap.setUsers(newUsers.toArray(new String[newUsers.size()]));
    groupService.setRoleMap(groupId, roleMap);
  }
}
