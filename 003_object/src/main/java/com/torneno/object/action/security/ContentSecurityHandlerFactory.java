/*
 * Creates security handlers for content items that build up a new ContentRoleMap in memory and
 * write it only when complete is called. Front-end role names (Administrator, Editor, Viewer,
 * Deny) are mapped to one or more backend role names; adding a user or group first removes it from
 * every mapped backend role, so each actor ends up in the one role last assigned. The default role
 * for all users sets the whole security vector of the map. Callers are expected to make their add
 * and set calls first and then call complete, which saves the map for all versions of the item.
 */
package com.torneno.object.action.security;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.personalization.GroupService;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class ContentSecurityHandlerFactory 
  implements SecurityHandlerFactory {

  @Override
  public SecurityHandler get(Long id, SelectContext selectContext) {
    // The ContentService is looked up from the select context, and every handler starts from an
    // empty ContentRoleMap rather than the item's current role map.
    return new ContentSecurityHandler(
        id, 
        new ContentRoleMap(), 
        selectContext.findServiceMatch(ContentService.class));
  }
  
  /**
   * Content Security implementation of {@link SecurityHandler}
   */
  static class ContentSecurityHandler implements SecurityHandler {
    
    // Keys for the roles that map from frontend to backend, these are frontend names for the roles
    private static final String ADMINISTRATOR_KEY = "Administrator",
        EDITOR_KEY = "Editor",
        VIEWER_KEY = "Viewer",
        DENY_KEY = "Deny",
        NONE_KEY = "None";
    
    /*
     * Map of allowed values for roles and the roles that map to said values
     */
    private static final Map<String, List<String>> FRONTEND_TO_BACKEND_ROLE_NAMES = 
        ImmutableMap.<String, List<String>> builder()
       .put(ADMINISTRATOR_KEY, ImmutableList.of("administrators"))
       .put(EDITOR_KEY, ImmutableList.of("authors"))
       .put(VIEWER_KEY, ImmutableList.of("readers"))
       .put(DENY_KEY, ImmutableList.of("denyAdministrators", "denyAuthors", "denyReaders"))
       .build();
    
    /*
     * Map of allowed values for default role for all users and their corresponding security vector
     */
    private static final Map<String, Integer> DEFAULT_ROLE_FOR_ALL_USERS_MAP = 
        ImmutableMap.<String, Integer> builder()
       .put(ADMINISTRATOR_KEY, Integer.valueOf(193))
       .put(EDITOR_KEY, Integer.valueOf(161))
       .put(VIEWER_KEY, Integer.valueOf(145))
       .put(NONE_KEY, Integer.valueOf(129))
       .build();
       
    private final Long contentId;
    private final ContentRoleMap crm;
    private final ContentService cs;
    
    public ContentSecurityHandler(Long contentId, ContentRoleMap crm, ContentService cs) {
      // Null id, role map or service fails with NullPointerException when the handler is built,
      // not when it is later used.
      this.contentId = Preconditions.checkNotNull(contentId);
      this.crm = Preconditions.checkNotNull(crm);
      this.cs = Preconditions.checkNotNull(cs);
    }
    
    @Override
    public void addUserToRole(String username, String frontendRoleName) {
      // Empty usernames are rejected as well as null ones.
      if (Strings.isNullOrEmpty(username)) {
        throw new AppianObjectRuntimeException("Username must not be null");
      }
      
      // "None" is a key only for the default role and has no backend roles, so passing it here
      // raises the invalid role error.
      List<String> backendRoleNames = FRONTEND_TO_BACKEND_ROLE_NAMES.get(frontendRoleName);
      if (backendRoleNames == null) {
        throw invalidRoleForUserOrGroupException(frontendRoleName);
      }
      
      String[] usernameArray = { username };
      // Removal first makes role assignment a move: a user added as Viewer and then as Editor is
      // taken out of readers and put into authors. Deny adds the user to all three deny roles.
      removeUserOrGroupFromAllRoles(usernameArray, false);
      for (String backendRoleName : backendRoleNames) {
        crm.addActorsToRole(backendRoleName, "users", usernameArray);
      }
    }

    @Override
    public void addGroupToRole(Long groupId, String frontendRoleName) {
      if (groupId == null) {
        throw new AppianObjectRuntimeException("Group id must not be null");
      }
      
      // A group id that does not exist is ignored without an error, and the role map is left
      // unchanged.
      if (isValidGroup(groupId)) {
        List<String> backendRoleNames = FRONTEND_TO_BACKEND_ROLE_NAMES.get(frontendRoleName);
        if (backendRoleNames == null) {
          throw invalidRoleForUserOrGroupException(frontendRoleName);
        }
        
        Long[] groupIdArray = { groupId };
        // Same move semantics as for users, applied to the group actor type.
        removeUserOrGroupFromAllRoles(groupIdArray, true);
        for (String backendRoleName : backendRoleNames) {
          crm.addActorsToRole(backendRoleName, "groups", groupIdArray);
        }
      }
    }

    @Override
    public void setDefaultRoleForAllUsers(String defaultRoleForAllUsers) {
      // Each allowed value maps to a complete security vector, for example Viewer to 145, rather
      // than to a single flag.
      Integer securityVector = DEFAULT_ROLE_FOR_ALL_USERS_MAP.get(defaultRoleForAllUsers);
      if (securityVector == null) {
        throw new AppianObjectRuntimeException("Invalid value [" + defaultRoleForAllUsers
            + "] for default user security. Must be one of Administrator, Editor, Viewer, or None");
      }
      
      // The vector replaces the map's security value, so only the last call before complete takes
      // effect.
      crm.setSecurity(securityVector);
    }

    @Override
    public Value<?> complete() 
      throws AppianObjectActionException {
      
      try {
        // Only three service failures are translated: missing privilege and missing content become
        // action exceptions with their error codes, and an invalid user becomes a runtime
        // exception.
        cs.setRoleMapForAllVersions(contentId, crm, false);
      } catch (PrivilegeException e) {
        throw new AppianObjectActionException(
            ErrorCode.APP_DESIGNER_SET_APPLICATION_SECURITY_PERMISSION_DENIED, 
            e);
      } catch (InvalidContentException e) {
        throw new AppianObjectActionException(
            ErrorCode.APP_DESIGNER_SET_APPLICATION_SECURITY_DOES_NOT_EXIST, 
            e);
      } catch (InvalidUserException e) {
        // Not expected when setting a content role map
        throw new AppianObjectRuntimeException("An unexpected error occurred while setting the role map of a content item [id=" + contentId + "]", e);
      }
      // A successful save returns boolean true as an expression value.
      return Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE);
    }
    
    private static AppianObjectRuntimeException invalidRoleForUserOrGroupException(String invalidRole) {
      return new AppianObjectRuntimeException("Invalid role [" + invalidRole
          + "] for user or group. Must be one of Administrator, Editor, Viewer, or Deny");
    }
    
    // Remove the given users or groups from every role in the role map
    private void removeUserOrGroupFromAllRoles(Object[] userOrGroupArray, boolean isGroup) {
      // Every backend role is cleared, including all three deny roles, whatever role the actor
      // will be added to.
      for (List<String> roles : FRONTEND_TO_BACKEND_ROLE_NAMES.values()) {
        for (String role : roles) {
          if (!isGroup) {
            // The casts depend on callers passing a String array for users and a Long array for
            // groups, matching isGroup.
            crm.removeActorsFromRole(role, "users", (String[]) userOrGroupArray);
          } else {
            crm.removeActorsFromRole(role, "groups", (Long[]) userOrGroupArray);
          }
        }
      }
    }
    
    private boolean isValidGroup(final Long groupId) {
      // The lookup runs as administrator with an administrator service context, so its outcome
      // depends on whether the group exists; a privilege failure is wrapped and rethrown.
      return SpringSecurityContextHelper.runAsAdmin(new Callable<Boolean>() {
        @Override
        public Boolean call() {
          ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
          final GroupService gs = ServiceLocator.getGroupService(adminSc);
          try {
            gs.getGroup(groupId);
            return true;
          } catch (PrivilegeException e) {
            // this should never happen, we are running as admin
            throw new AppianObjectRuntimeException("Could not retrieve group [id=" + groupId + "]", e);
          } catch (InvalidGroupException e) {
            // InvalidGroupException is the only outcome treated as an absent group.
            return false;
          }
        }
      });
    }

  }
}
