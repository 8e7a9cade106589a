/*
 * Declares the group directory operations the program uses: creating, updating, reading and
 * deleting groups, and adding or removing member groups, member users and administrators. Groups
 * are named by their Long id and users by username. The membership methods take an array of
 * members first and the target group id second.
 */
package com.torneno.suiteapi.personalization;

import com.torneno.suiteapi.common.Credentials;
import com.torneno.suiteapi.common.exceptions.DuplicateNameException;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.GroupIsAttributeException;
import com.torneno.suiteapi.common.exceptions.InvalidAttributeException;
import com.torneno.suiteapi.common.exceptions.InvalidAttributeValueException;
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
import com.torneno.suiteapi.common.exceptions.UnsupportedAttributeTypeException;

/**
 * The groups of the group directory, their members and administrators.
 */
public interface GroupService {
  /**
   * Returns the id of the new group. The checked exceptions cover a clash of names or uuids and a
   * bad type, parent, security map, member or viewing policy, attribute or name.
   */
  Long createGroup(Group group) throws DuplicateNameException, InvalidGroupTypeException, PrivilegeException,
      InvalidSecurityMapException, InvalidParentException, InvalidMemberPolicyException, InvalidViewingPolicyException,
      InvalidAttributeValueException, InvalidAttributeException, DuplicateUuidException, UnsupportedAttributeTypeException,
      InvalidNameException;

  void updateGroup(Group group) throws DuplicateNameException, InvalidGroupException, PrivilegeException;

  Group getGroup(Long id) throws InvalidGroupException, PrivilegeException;

  /**
   * Declares no PrivilegeException, but can refuse with SystemGroupException or
   * GroupIsAttributeException.
   */
  void deleteGroup(Long id) throws InvalidGroupException, SystemGroupException, GroupIsAttributeException;

  /**
   * Adds every group in groupIds as a direct member of the group groupId. The user variant below
   * does the same for usernames.
   */
  void addMemberGroups(Long[] groupIds, Long groupId) throws InvalidGroupException, PrivilegeException;

  void addMemberUsers(String[] usernames, Long groupId) throws InvalidGroupException, InvalidUserException, PrivilegeException;

  void removeMemberGroups(Long[] groupIds, Long groupId) throws InvalidGroupException, PrivilegeException;

  void removeMemberUsers(String[] usernames, Long groupId) throws InvalidGroupException, InvalidUserException, PrivilegeException;

  void addAdminGroups(Long[] groupIds, Long groupId) throws InvalidGroupException, PrivilegeException;

  void removeAdminUsers(String[] usernames, Long groupId) throws InvalidGroupException, InvalidUserException, PrivilegeException;

  /**
   * Both of these return only direct members, not those reached through member groups.
   */
  Long[] getDirectMemberGroupIds(Long groupId) throws InvalidGroupException, PrivilegeException;

  String[] getDirectMemberUsernames(Long groupId) throws InvalidGroupException, PrivilegeException;

  Credentials getCachedCredentials();
}
