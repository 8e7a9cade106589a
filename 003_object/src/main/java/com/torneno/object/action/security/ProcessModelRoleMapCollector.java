/*
 * Reads and writes process model role maps through ProcessDesignService, mirroring the folder
 * collector but using the process model calls and exceptions. Read failures go into the passed
 * RoleMapResult, and write outcomes go into a fresh RoleMapWriteResult.
 */
package com.torneno.object.action.security;

import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.common.Security;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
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
 * Responsible for gathering {@link RoleMap} objects for process models using {@link ProcessDesignService}.
 */
public class ProcessModelRoleMapCollector implements RoleMapCollector<RoleMap> {

  /**
   * Process design service used for process model security reads and writes.
   */
  private final ProcessDesignService pds;

  public ProcessModelRoleMapCollector(ProcessDesignService pds) {
    this.pds = pds;
  }

  @Override
  public Map<TypedValue, RoleMap> getRoleMaps(Set<TypedValue> identifiers, RoleMapResult roleMapResult) {
    // A null set fails fast here; an empty set returns an empty map.
    Objects.requireNonNull(identifiers);

    // A linked map preserves the input order of the identifiers.
    Map<TypedValue, RoleMap> roleMaps = Maps.newLinkedHashMap();

    for (TypedValue identifier : identifiers) {
      // The identifier's value is cast to Long; any other value type throws ClassCastException.
      Long id = (Long) identifier.getValue();
      Security security = null;
      try {
        security = pds.getSecurityForProcessModel(id);
      } catch (InvalidProcessModelException e) {
        // Records a new TypedValue of the process model type for the id, rather than reusing the
        // input identifier.
        roleMapResult.addInvalidId(new TypedValue(AppianTypeLong.PROCESS_MODEL, id));
      } catch (PrivilegeException e) {
        roleMapResult.addInsufficientPrivilegesId(new TypedValue(AppianTypeLong.PROCESS_MODEL, id));
      }
      // A model that threw is skipped because security is still null.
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
      // Each model gets its own Security object around the shared role map.
      Security security = new Security(roleMap);
      try {
        pds.setSecurityForProcessModel(id, security);
        // Marked as a success only after the set call returns normally.
        writeResult.addSuccessId(identifier);
      } catch (InvalidProcessModelException e) {
        writeResult.addInvalidId(identifier);
      } catch (PrivilegeException e) {
        writeResult.addInsufficientPrivilegesId(identifier);
      } catch (InvalidUserException e) {
        // InvalidUserException aborts the remaining ids, and the partial write result is not
        // returned.
        throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_UNEXPECTED_ERROR, e);
      }
    }

    return writeResult;
  }

}
