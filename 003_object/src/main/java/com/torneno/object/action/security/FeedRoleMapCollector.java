/*
 * Reads and writes feed role maps through FeedService, one identifier at a time, and records
 * per-id outcomes instead of failing the whole batch. Each identifier's value is cast to a Long
 * feed id.
 */
package com.torneno.object.action.security;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.rdbms.FeedService;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public class FeedRoleMapCollector implements RoleMapCollector<RoleMap> {

  private final FeedService feedService;

  public FeedRoleMapCollector(FeedService feedService) {
    this.feedService = feedService;
  }

  public Map<TypedValue, RoleMap> getRoleMaps(Set<TypedValue> identifiers, RoleMapResult result) {
    // A linked map keeps the results in the iteration order of the given identifiers.
    Map<TypedValue,RoleMap> roleMaps = Maps.newLinkedHashMap();
    for (TypedValue identifier : identifiers) {
      Long id = (Long)identifier.getValue();
      Set<Role> roles = null;
      try {
        roles = feedService.getFeedRoleMap(id);
      } catch (ObjectNotFoundException e) {
        // An id that is not found is reported on the caller's result and left out of the returned
        // map. If roles come back null, the id is simply omitted.
        result.addInvalidId(identifier);
      }
      if (roles != null) {
        RoleMap rm = new RoleMap();
        rm.setRoles(roles.toArray(new Role[roles.size()]));
        roleMaps.put(identifier, rm);
      }
    }
    return roleMaps;
  }

  public RoleMapWriteResult setRoleMaps(Set<TypedValue> identifiers, RoleMap roleMap) {
    RoleMapWriteResult writeResult = new RoleMapWriteResult();
    // The roles are collected into a set once, and that same set is passed for every identifier.
    Set<Role> roles = Sets.newHashSet(roleMap.getRoles());
    for (TypedValue identifier : identifiers) {
      Long id = (Long)identifier.getValue();
      try {
        // Each id ends up in exactly one of three buckets: success, insufficient privileges, or
        // invalid. Any other exception stops the loop and propagates.
        feedService.setFeedRoleMap(id, roles);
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
