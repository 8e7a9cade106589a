/*
 * Reads and writes record type role maps through RecordTypeService. It converts between the ACL
 * RoleMap stored on record types and the suiteapi RoleMap via RoleUtils, and carries the record
 * type's public flag in an ExtendedRoleMap. Reads fill the caller's RoleMapResult with failed ids,
 * and writes report per-id outcomes.
 */
package com.torneno.object.action.security;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.ix.data.RoleUtils;
import com.torneno.record.domain.RecordTypeSecurity;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.domain.RecordTypeTemplate;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;
import com.torneno.security.acl.RoleMap;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Responsible for gathering {@link com.torneno.security.acl.RoleMap} objects for record types using {@link RecordTypeService}.
 */
public class RecordTypeRoleMapCollector implements RoleMapCollector<ExtendedRoleMap> {

  /**
   * Service used for record type fetches, role map writes and updates.
   */
  private final RecordTypeService recordTypeService;

  public RecordTypeRoleMapCollector(RecordTypeService recordTypeService) {
    this.recordTypeService = recordTypeService;
  }

  @Override
  public Map<TypedValue, ExtendedRoleMap> getRoleMaps(Set<TypedValue> identifiers, RoleMapResult result) {
    // A linked map keeps input order; there is no explicit null check, so a null set throws at the
    // loop.
    Map<TypedValue, ExtendedRoleMap> roleMaps = Maps.newLinkedHashMap();

    for (TypedValue identifier : identifiers) {
      Long id = (Long) identifier.getValue();
      RecordTypeSummary recordType = null;
      try {
        // The Summary view is enough for reading the role map and the security flags.
        recordType = recordTypeService.get(id, RecordTypeDao.View.Summary);
      } catch (InsufficientPrivilegesException e) {
        // Unlike the process model collectors, the failed identifier is recorded as passed.
        result.addInsufficientPrivilegesId(identifier);
      } catch (ObjectNotFoundException e) {
        result.addInvalidId(identifier);
      }
      if (recordType != null) {
        // Get roleMap of the record type summary
        RoleMap rm = recordType.getRoleMap();

        // Convert security.acl.RoleMap to suiteapi.common.RoleMap
        Set<Role> roles = RoleUtils.toRoleSet(rm);
        // The converted roles are copied into a new suiteapi RoleMap as an array.
        com.torneno.suiteapi.common.RoleMap roleMap = new com.torneno.suiteapi.common.RoleMap();
        roleMap.setRoles(roles.toArray(new Role[roles.size()]));

        // Check if record type is public
        boolean isPublic = RecordTypeSecurity.isSupported(RecordTypeSecurity.RecordTypeSecurityFlags.PUBLIC, recordType.getSecurity());

        roleMaps.put(
            identifier,
            new ExtendedRoleMap(roleMap, isPublic)
        );
      }
    }
    return roleMaps;
  }

  @Override
  public RoleMapWriteResult setRoleMaps(Set<TypedValue> identifiers, ExtendedRoleMap roleMap) {
    RoleMapWriteResult writeResult = new RoleMapWriteResult();
    // Convert suiteapi.common.RoleMap to security.acl.RoleMap
    Set<Role> roles = Sets.newHashSet(roleMap.getRoles());
    com.torneno.security.acl.RoleMap rm = RoleUtils.toRoleMap(roles);

    for (TypedValue identifier : identifiers) {
      Long id = (Long) identifier.getValue();
      RecordTypeTemplate recordType = null;
      try {
        // Each record type takes two writes: the role map is set first, then the Template view is
        // loaded so its security flags can be updated and saved.
        recordTypeService.setRoleMap(id, rm);
        recordType = (RecordTypeTemplate) recordTypeService.get(id, RecordTypeDao.View.Template);
        // The builder starts from the existing flags and changes only the public bit, so other
        // flags are kept.
        short security = RecordTypeSecurity.builder(recordType.getSecurity())
            .setPublic(roleMap.isPublic())
            .build();
        recordType.setSecurity(security);
        recordTypeService.update(recordType);
        // Success is recorded only after both writes; an exception from the fetch or update is
        // caught like one from setRoleMap.
        writeResult.addSuccessId(identifier);
      } catch (InsufficientPrivilegesException e) {
        writeResult.addInsufficientPrivilegesId(identifier);
      } catch (ObjectNotFoundException e) {
        writeResult.addInvalidId(identifier);
      }
    }
    return writeResult;
  }

}
