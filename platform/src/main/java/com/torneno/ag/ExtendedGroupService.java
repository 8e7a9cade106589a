package com.torneno.ag;

import com.torneno.object.service.AppianObjectServiceSupport;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.personalization.GroupService;

/**
 * The group directory's calls beyond GroupService: administrator role maps, membership checks
 * and lookups by uuid. Registered as "personalization-extended-group-service", it also answers
 * the object queries on groups and group types.
 */
public interface ExtendedGroupService extends GroupService, AppianObjectServiceSupport {
  GroupRoleMap[] getGroupADRoleMap(Long[] groupIds);

  void setRoleMap(Long groupId, GroupRoleMap roleMap) throws PrivilegeException, InvalidGroupException;

  GroupAndDirectReferences[] getValidGroupsAndDirectReferencesForUuids(String[] uuids);

  boolean isUserMember(String username, Long groupId) throws InvalidGroupException, PrivilegeException;

  void addMemberUser(String username, Long groupId) throws InvalidGroupException, PrivilegeException;
}
