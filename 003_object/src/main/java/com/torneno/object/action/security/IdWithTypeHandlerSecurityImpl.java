/*
 * Sets security on an object given by id and type, using a SecurityHandlerFactory looked up by the
 * object's type; the default constructor registers one only for Type.APPLICATION. handle gets a
 * handler for the id and feeds it user-to-role and group-to-role pairs built from two parallel
 * input arrays. It then applies an optional default role for all users and finally calls complete.
 * The handler's result is wrapped as a success dictionary, and an action exception is turned into
 * a localized error dictionary.
 */
package com.torneno.object.action.security;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.action.ActionHelper;
import com.torneno.object.action.IdWithType;
import com.torneno.object.action.IdWithTypeHandler;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.services.ServiceContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;

/**
 * Implementation of {@link IdWithTypeHandler} that sets security on legacy object types through a
 * {@link SecurityHandlerFactory} registered for the object's type. Currently only applications are supported.
 */
@Deprecated
public class IdWithTypeHandlerSecurityImpl implements IdWithTypeHandler {

  /**
   * Input keys read through ActionHelper: the first two are required parallel arrays, and the
   * default-role key is optional.
   */
  private static final String LIST_OF_USER_OR_GROUP_KEY = "listOfUserOrGroup";
  private static final String ROLES_KEY = "roles";
  private static final String DEFAULT_ALL_USERS_KEY = "defaultForAllUsers";
  /**
   * Maps an object type to the factory that builds its security handler; a type with no entry is
   * rejected in handle.
   */
  private final Map<Type<?>, SecurityHandlerFactory> securityHandlerFactories;

  public IdWithTypeHandlerSecurityImpl() {
    securityHandlerFactories = ImmutableMap.<Type<?>, SecurityHandlerFactory>builder()
        // Add support for future Content ACL-supported types by adding their types alongside ContentSecurityHandlerFactory to this map
        .put(Type.APPLICATION, new ContentSecurityHandlerFactory())
        .build();
  }

  /**
   * Stores the given map as passed, so lookups behave exactly as that map does.
   */
  @VisibleForTesting
  IdWithTypeHandlerSecurityImpl(Map<Type<?>, SecurityHandlerFactory> securityHandlerFactories) {
    this.securityHandlerFactories = securityHandlerFactories;
  }

  @Override
  public Value<?> handle(
      IdWithType idWithType,
      ActionHelper actionHelper,
      SelectContext selectContext) {
    // An unknown type throws rather than returning an error dictionary, so callers see a runtime
    // exception.
    SecurityHandlerFactory factory = securityHandlerFactories.get(idWithType.getType());
    if (factory == null) {
      throw new AppianObjectRuntimeException("Could not set security: Invalid type");
    }
    SecurityHandlerFactory.SecurityHandler handler = factory.get(idWithType.getId(), selectContext);

    // Construct Security based on input. Ensure proper length validation in case arrays in UI don't align.
    Value<?> listOfUserOrGroupValue = actionHelper.getRequiredValue(LIST_OF_USER_OR_GROUP_KEY);
    // Both inputs are cast to arrays; element i of this list is paired with role i of the roles
    // array.
    Object[] listOfUserOrGroup = (Object[]) listOfUserOrGroupValue.getValue();
    Object[] roles = (Object[]) actionHelper.getRequiredValue(ROLES_KEY).getValue();
    // Checked before any handler call: for example, three users and two roles throw before any
    // user is added.
    if (listOfUserOrGroup.length != roles.length) {
      throw new AppianObjectRuntimeException("List of user or group must have the same length as the list of roles");
    }
    // Empty lists skip the type dispatch, so an empty list of any type is accepted and only the
    // default role can apply.
    if (listOfUserOrGroup.length > 0) {
      Type<?> listOfUserOrGroupType = listOfUserOrGroupValue.getType();
      // Roles are assumed to be strings whatever the list type; a different array type fails this
      // cast.
      String[] listOfRoles = (String[]) roles;

      if (Type.LIST_OF_USERNAME.equals(listOfUserOrGroupType)) {
        String[] users = (String[]) listOfUserOrGroup;
        for (int i = 0; i < users.length; i++) {
          handler.addUserToRole(users[i], listOfRoles[i]);
        }
      } else if (Type.LIST_OF_GROUP.equals(listOfUserOrGroupType)) {
        // Group ids arrive as Integer and are widened to long for the handler.
        Integer[] groups = (Integer[]) listOfUserOrGroup;
        for (int i = 0; i < groups.length; i++) {
          handler.addGroupToRole(groups[i].longValue(), listOfRoles[i]);
        }
      } else if (Type.LIST_OF_USER_OR_GROUP.equals(listOfUserOrGroupType)) {
        // In a mixed list each element carries its own type, so the dispatch is repeated per
        // element.
        Variant[] usersOrGroups = (Variant[]) listOfUserOrGroup;
        for (int i = 0; i < usersOrGroups.length; i++) {
          Variant userOrGroup = usersOrGroups[i];
          // Elements that are neither a username nor a group match neither branch and add nothing.
          if (Type.USERNAME.equals(userOrGroup.getType())) {
            String username = (String) userOrGroup.getValue();
            handler.addUserToRole(username, listOfRoles[i]);
          } else if (Type.GROUP.equals(userOrGroup.getType())) {
            Integer groupId = (Integer) userOrGroup.getValue();
            handler.addGroupToRole(groupId.longValue(), listOfRoles[i]);
          }
        }
      } else {
        throw new AppianObjectRuntimeException("Found invalid type [" + listOfUserOrGroupType.getTypeName()
            + "]. Must be list of user, list of group, or list of user or group");
      }
    }

    // Add Default roles for all users
    Optional<Value> defaultRoleForAllUsersOptional = actionHelper.getOptionalValue(DEFAULT_ALL_USERS_KEY);
    // The default role is set only when the input is present; its value is cast to String.
    if (defaultRoleForAllUsersOptional.isPresent()) {
      String defaultRoleForAllUsers = (String) defaultRoleForAllUsersOptional.get().getValue();
      handler.setDefaultRoleForAllUsers(defaultRoleForAllUsers);
    }

    // complete runs only after all additions and the default role are in place. Only
    // AppianObjectActionException becomes an error dictionary, with its message localized to the
    // service context's locale; other exceptions propagate.
    try {
      Value<?> result = handler.complete();
      return ReturnDictionary.returnSuccess(result);
    } catch (AppianObjectActionException e) {
      ServiceContext serviceContext = selectContext.getServiceContext();
      Locale locale = serviceContext.getLocale();
      String localizedErrorMessage = e.getLocalizedMessage(locale);
      return ReturnDictionary.returnError(localizedErrorMessage);
    }
  }

}
