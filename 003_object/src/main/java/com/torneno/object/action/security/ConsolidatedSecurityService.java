package com.torneno.object.action.security;

import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Collection;
import java.util.List;

/**
 * Interface for getting and setting the role map of any object
 */
public interface ConsolidatedSecurityService {
  /**
   * Gets the role maps
   * 
   * @param identifiers the object identifiers
   * @return the rolemap result
   */
  RoleMapResult getRoleMaps(Collection<TypedValue> identifiers);
  
  /**
   * Gets object securities
   * 
   * @param identifiers the object identifiers
   * @return the equivalent object security
   */
  EquivalentObjectSecurity getEquivalentObjectSecurity(Collection<TypedValue> identifiers);
  
  /**
   * sets the rolemap
   * 
   * @param identifiers the object identifiers
   * @param roleMapArray the role map to apply to the objects
   * @return a write result of what was succesfully changed and what failed
   * @throws AppianObjectActionException other error
   */
  RoleMapWriteResult setRoleMaps(Collection<TypedValue> identifiers, RoleMapDefinitionFacade roleMapArray) 
    throws AppianObjectActionException;
  
  /**
   * Removes the specified usernames from the role map associated the identifier.
   * 
   * @param identifier
   *          the object identifier
   * @param usernames
   *          the usernames to be removed
   * @return a write result of what was succesfully changed and what failed
   * @throws AppianObjectActionException
   *           other error
   */
  RoleMapWriteResult removeUsersFromRoleMap(TypedValue identifier, List<String> usernames)
      throws AppianObjectActionException;
}
