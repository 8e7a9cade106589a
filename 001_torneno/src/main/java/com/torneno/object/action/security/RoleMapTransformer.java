package com.torneno.object.action.security;

/**
 * Converts between a role map type and {@link RoleMapDefinitionFacade}.
 *
 * @param <T> the role map class from which to transform
 */
public interface RoleMapTransformer<T> {
    
    /**
     * Returns the types that this transformer can handle.
     * 
     * @return the types
     */
    Long[] supportedTypes();
    
    /**
     * Transforms the role map to the {@link RoleMapDefinitionFacade}.
     * 
     * @param rm the role map to transform
     * 
     * @return the {@link RoleMapDefinitionFacade}
     */
    RoleMapDefinitionFacade toRoleMapDefinition(T rm);
    
    /**
     * Transforms the {@link RoleMapDefinitionFacade} to the role map.
     * 
     * @param rmd the {@link RoleMapDefinitionFacade} to transform
     * 
     * @return the role map
     */
    T toRoleMap(RoleMapDefinitionFacade rmd);
}
