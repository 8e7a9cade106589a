package com.torneno.object.action.security;

/**
 * Defines behaviour for converting to/from a given RoleMap type and a RoleMapDefinitionFacade class
 *
 * @param <T> RoleMap class
 */
public interface RoleMapTransformer<T> {
    /**
     * Converts from given roleMapClass to a RoleMapDefinitionFacade
     * @param roleMap an object of a specific roleMapClass
     * @return {@link RoleMapDefinitionFacade}
     */
    RoleMapDefinitionFacade toRoleMapDefinition(T roleMap);

    /**
     * Converts from a RoleMapDefinitionFacade to the given roleMapClass
     * @param roleMapDefinitionFacade a {@link RoleMapDefinitionFacade}
     * @return an object of a specific roleMapClass
     */
    T toRoleMap(RoleMapDefinitionFacade roleMapDefinitionFacade);
}
