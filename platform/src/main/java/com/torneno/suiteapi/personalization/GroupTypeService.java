/*
 * Declares the group type operations the program uses: creating and deleting types, and looking
 * them up by name or id.
 */
package com.torneno.suiteapi.personalization;

import com.torneno.suiteapi.common.exceptions.DuplicateNameException;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.GroupsExtantException;
import com.torneno.suiteapi.common.exceptions.InvalidAttributeValueException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupTypeException;
import com.torneno.suiteapi.common.exceptions.InvalidNameException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

/**
 * The group types of the group directory.
 */
public interface GroupTypeService {
  Long createGroupType(GroupType groupType) throws DuplicateNameException, InvalidAttributeValueException,
      DuplicateUuidException, InvalidNameException;

  void deleteGroupType(Long id) throws InvalidGroupTypeException, GroupsExtantException, PrivilegeException;

  /**
   * Unlike getGroupTypeName, it declares no checked exception. Callers must handle whatever it
   * returns for an unknown name rather than catch an error.
   */
  Long getGroupTypeId(String name);

  String getGroupTypeName(Long id) throws InvalidGroupTypeException;
}
