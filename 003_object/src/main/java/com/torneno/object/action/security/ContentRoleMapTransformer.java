package com.torneno.object.action.security;

import com.torneno.object.action.security.RoleMapDefinitionFacade.DefaultRoleKey;
import com.torneno.object.action.security.RoleMapDefinitionFacade.RoleKey;
import com.torneno.object.type.ContentObjectType;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.type.TypeService;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Reading keeps direct and inherited actors apart. Writing produces direct actors only, with
 * security built from 129 plus the inherit and default flags.
 */
public class ContentRoleMapTransformer 
  implements RoleMapTransformer<ContentRoleMap> {
  
  /*
   * The way content role maps work is roles map to a set of aggregate and specific users. This is
   * because security is hierarchical. Objects inherit security from their parents and so on.
   * 
   * The aggregate roles and specific roles define where the security comes from. For example,
   * if we had
   * aggregateAdministrators -> [user A]
   * administrators -> [user B]
   * user A would receive administrator rights from the parent but not from anything
   * that was directly assigned to the object. user B would get them directly on the object.
   * These are stored separately because the direct security is what is set on the object. The aggregate security
   * comes from above and can't be manipulated.
   * 
   * When translating to the RoleMapDefinitionFacade, we are only concerned with the actors that are set on the 
   * object.
   */
  
  // EMPTY_BIT_MASK = 0
  public static final Integer EMPTY_BIT_MASK = 0;

  // This defines how we map a RoleMap marker to a facade "RoleKey". The roleKey is the general abstracted label returned to the user
  // while the RoleMap role is the term used to describe it in the backend data. Using this map, we'll process a facade key and use this relationship to perform operations.
  // Ex. administrator --> administrators, --> aggregateAdministrators
  public final static Map<RoleKey, String> ROLE_KEY_TO_ROLE = ImmutableMap.<RoleKey, String> builder()
      .put(RoleKey.ADMINISTRATOR, "administrators")
      .put(RoleKey.EDITOR, "authors")
      .put(RoleKey.VIEWER, "readers")
      .put(RoleKey.DENY, "denyAdministrators")
      .build();

  // This defines how we map a DefaultRoleKey enum to an Integer representing a bit mask of "effective content security"   
  public final static Map<DefaultRoleKey, Integer> DEFAULT_ROLE_KEY_TO_SECURITY = 
      ImmutableMap.<DefaultRoleKey, Integer> builder()
           .put(DefaultRoleKey.ADMINISTRATOR, 64)
           .put(DefaultRoleKey.EDITOR, 32)
           .put(DefaultRoleKey.VIEWER, 16)
           .put(DefaultRoleKey.NONE, EMPTY_BIT_MASK)
           .build();

  private final TypeService ts;
  
  public ContentRoleMapTransformer(TypeService ts) {
    this.ts = ts;
  }
    
  @Override
  public RoleMapDefinitionFacade toRoleMapDefinition(ContentRoleMap crm) {
    
    RoleMapDefinitionFacade facade = RoleMapDefinitionFacade.facade(ts);
    
    // Read in all the info from the ContentRoleMap
    for (Entry<RoleKey, String> entry : ROLE_KEY_TO_ROLE.entrySet()) {
      
      RoleKey roleKey = entry.getKey();
      String roleName = entry.getValue();
      
      // Add direct users and groups. We don't want to mess up the inherited ones if we have to modify an object.
      Long[] directGroupIds = (Long[]) crm.getActorsInRole(roleName, "groups");
      facade.addGroupsToRole(roleKey, directGroupIds);
      
      String[] directUsernames = (String[]) crm.getActorsInRole(roleName, "users");
      facade.addUsersToRole(roleKey, directUsernames);
      
      // Another thing to consider is that aggregates get returned that may contain previous matches. We need to make sure we're only setting the inherited users.
      Long[] aggregateGroupIds = (Long[]) crm.getActorsInRole(roleName, "aggregateGroups");
      // Aggregates also contain the direct actors, so subtracting them leaves only the inherited
      // ones. For example, aggregate [A, B] with direct [B] gives inherited [A].
      List<Long> inheritedGroupIds = removeDirectRoles(aggregateGroupIds, directGroupIds);
      facade.addInheritedGroupsToRole(roleKey, inheritedGroupIds);
      
      String[] aggregateUsernames = (String[]) crm.getActorsInRole(roleName, "aggregateUsers");
      List<String> inheritedUsernames = removeDirectRoles(aggregateUsernames, directUsernames);
      facade.addInheritedUsersToRole(roleKey, inheritedUsernames);
    } 

    // Determine if we're inheriting access down from parents
    Integer security = crm.getSecurity();
    // This is the same flag value 14 that getInherit writes back in toRoleMap, so inherit survives
    // a round trip.
    boolean inherit = ContentObjectType.containsFlag(security, 14);
    facade.setInherit(inherit);

    // Get what we're defaulting all users to
    Integer aggregateSecurity = crm.getAggregateSecurity();
    
    // If there is no aggregate security, fall back to the object's own security
    DefaultRoleKey defaultRoleKey = getDefaultForAllUsers((aggregateSecurity == null) ? security : aggregateSecurity); 

    facade.setDefaultForAllUsers(defaultRoleKey);

    return facade;
  }
    
  // Removes all the direct roles with the same name from the aggregates
  private static <T> List<T> removeDirectRoles(T[] aggregate, T[] directList) {
    // The list is copied into an ArrayList because Arrays.asList returns a fixed-size list that
    // rejects remove. List.remove drops only the first match, so an actor listed twice in the
    // aggregate and once directly stays once.
    List<T> aggregateList = new ArrayList<T>(Arrays.asList(aggregate));
    for (T direct : directList) {
      aggregateList.remove(direct);
    }
    return aggregateList;
  }
    
  // Get one of the default values
  public static DefaultRoleKey getDefaultForAllUsers(Integer security) {
    // Flags are checked from the highest mask down, so when several bits are set the strongest
    // role wins: 96 (64|32) gives ADMINISTRATOR. Anything without 64, 32 or 16 gives NONE.
    if (ContentObjectType.containsFlag(security, 64)) {
      return DefaultRoleKey.ADMINISTRATOR;
    } else if (ContentObjectType.containsFlag(security, 32)) {
      return DefaultRoleKey.EDITOR;
    } else if (ContentObjectType.containsFlag(security, 16)) {
      return DefaultRoleKey.VIEWER;
    } else {
      return DefaultRoleKey.NONE;
    }
  }
  
  @Override
  public ContentRoleMap toRoleMap(RoleMapDefinitionFacade facade) {
    
    // The map is built from a new, empty ContentRoleMap, so anything not in the facade, including
    // inherited actors, is absent from the result.
    ContentRoleMap crm = new ContentRoleMap();

    // Write all the info from the facade to the ContentRoleMap
    for (Entry<RoleKey, String> entry : ROLE_KEY_TO_ROLE.entrySet()) {
      
      RoleKey roleKey = entry.getKey();
      String contentRole = entry.getValue();
      
      List<String> usernames = facade.getUsersInRole(roleKey);
      List<Long> groupIds = facade.getGroupsInRole(roleKey);

      // The facade's users and groups are written as direct actors of the role
      crm.addActorsToRole(contentRole, "users", usernames.toArray(new String[usernames.size()]));
      crm.addActorsToRole(contentRole, "groups", groupIds.toArray(new Long[groupIds.size()]));
    }
    
    // Base security flags, combined with the inherit and default-for-all-users flags
    Integer security = 129;
    // For example, inherit on with default EDITOR gives 129 | 14 | 32 = 175. Inherit off with
    // default NONE leaves 129.
    security |= getInherit(facade);
    security |= getDefaultForAllUsers(facade);
    crm.setSecurity(security);
    
    return crm;
  }
  
  private static Integer getInherit(RoleMapDefinitionFacade facade) {
    return facade.getInherit() ? 14 : EMPTY_BIT_MASK;
  }

  public static Integer getDefaultForAllUsers(RoleMapDefinitionFacade facade) {
    DefaultRoleKey defaultRoleKey = facade.getDefaultForAllUsers();
    // A null default contributes no bits, the same as NONE.
    return (defaultRoleKey != null) ? 
        DEFAULT_ROLE_KEY_TO_SECURITY.get(defaultRoleKey) : EMPTY_BIT_MASK;    
  }
}
