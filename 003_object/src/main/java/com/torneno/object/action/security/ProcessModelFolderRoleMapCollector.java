/*
 * Reads and writes process model folder role maps through ProcessDesignService, one folder per
 * call. Reads put missing or forbidden folders into the caller's RoleMapResult and return the
 * rest. Writes wrap the role map in a Security object and report the outcome for each id in a new
 * RoleMapWriteResult.
 */
package com.torneno.object.action.security;

import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.common.Security;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidFolderException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Responsible for gathering {@link RoleMap} objects for process model folders using {@link ProcessDesignService}.
 */
public class ProcessModelFolderRoleMapCollector implements RoleMapCollector<RoleMap> {

  /**
   * Service used for every folder security read and write.
   */
  private final ProcessDesignService pds;

  public ProcessModelFolderRoleMapCollector(ProcessDesignService pds) {
    this.pds = pds;
  }

  @Override
  public Map<TypedValue, RoleMap> getRoleMaps(Set<TypedValue> identifiers, RoleMapResult roleMapResult) {
    // A null set throws NullPointerException, while an empty set yields an empty map.
    Objects.requireNonNull(identifiers);

    // A linked map keeps the input set's iteration order in the result.
    Map<TypedValue, RoleMap> roleMaps = Maps.newLinkedHashMap();

    for (TypedValue identifier : identifiers) {
      // The identifier's value must be a Long, or this cast throws ClassCastException.
      Long id = (Long) identifier.getValue();
      Security security = null;
      try {
        security = pds.getSecurityForFolder(id);
      } catch (InvalidFolderException e) {
        // Failures are recorded as a new TypedValue of the folder type built from the id, not as
        // the passed identifier.
        roleMapResult.addInvalidId(new TypedValue(AppianTypeLong.PROCESS_MODEL_FOLDER, id));
      } catch (PrivilegeException e) {
        roleMapResult.addInsufficientPrivilegesId(new TypedValue(AppianTypeLong.PROCESS_MODEL_FOLDER, id));
      }
      // security stays null after either caught exception, so failed folders are absent from the
      // returned map.
      if (security != null) {
        RoleMap prm = security.getNative();
        roleMaps.put(identifier, prm);
      }
    }

    return roleMaps;
  }

  @Override
  public RoleMapWriteResult setRoleMaps(Set<TypedValue> identifiers, RoleMap roleMap) throws AppianObjectActionException {
    Objects.requireNonNull(identifiers);

    RoleMapWriteResult writeResult = new RoleMapWriteResult();

    for (TypedValue identifier : identifiers) {
      Long id = (Long) identifier.getValue();
      // A new Security object is made per folder, each built from the same role map.
      Security security = new Security(roleMap);
      try {
        pds.setSecurityForFolder(id, security);
        // Success is recorded only when the set call returns without throwing.
        writeResult.addSuccessId(identifier);
      } catch (InvalidFolderException e) {
        writeResult.addInvalidId(identifier);
      } catch (PrivilegeException e) {
        writeResult.addInsufficientPrivilegesId(identifier);
      } catch (InvalidUserException e) {
        // An invalid user ends the whole loop with an action exception; folders written earlier in
        // the loop are not undone here.
        throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_UNEXPECTED_ERROR, e);
      }
    }

    return writeResult;
  }
}
