/*
 * Exposes sites to the object-action interfaces through SiteTemplateService: it converts typed
 * values to site templates, saves and deletes sites, and reads or writes their role maps together
 * with the public flag. Save first loads the stored site by uuid and keeps its role map and public
 * flag, so a save from a typed value does not change them; a site that is not found is treated as
 * new. Role maps pass through an ExtendedRoleMapTransformer built with the site role-key mapping.
 * Delete and the role-map methods record not-found and privilege failures per id in result objects
 * instead of throwing.
 */
package com.torneno.object.type;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.ix.data.RoleUtils;
import com.torneno.object.action.create.ObjectSaveResult;
import com.torneno.object.action.delete.DeleteResult;
import com.torneno.object.action.security.ExtendedRoleMap;
import com.torneno.object.action.security.ExtendedRoleMapTransformer;
import com.torneno.object.action.security.ObjectSecuritySupport;
import com.torneno.object.action.security.RoleKeyToRoleConversionMap;
import com.torneno.object.action.security.RoleMapDefinitionFacade;
import com.torneno.object.action.security.RoleMapResult;
import com.torneno.object.action.security.RoleMapWriteResult;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.query.EntityObjectTypeBaseImpl;
import com.torneno.object.query.ObjectQuerySpringConfig;
import com.torneno.object.transform.PropertiesToDictionaryTransformer;
import com.torneno.security.Visibility;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.user.service.UserService;
import com.torneno.sites.backend.SiteTemplateService;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.SiteTemplate;
import com.torneno.type.refs.XmlSiteRefAdapter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import javax.xml.namespace.QName;

public class SiteObjectType extends EntityObjectTypeBaseImpl implements ObjectType<SiteTemplate>, ObjectSecuritySupport {
    
    private final SiteTemplateService siteService;
    /**
     * getTypeIds returns only the SITE type id; the typeIds passed to the constructor go to the
     * base class instead.
     */
    private static final Set<Long> TYPE_IDS = ImmutableSet.of(AppianTypeLong.SITE);

    /**
     * Converts between role-map definition facades and role sets with a public flag. It is built
     * once in the constructor and used by both role-map methods.
     */
    ExtendedRoleMapTransformer transformer;
    
    public SiteObjectType(SiteTemplateService siteService, PropertiesToDictionaryTransformer propertiesToDictionaryTransformer, TypeService typeService, UserService userService, Set<String> validObjectTypeFilters, Set<Long> typeIds, Set<QName> typeQNames) {
        // The base class receives the same site service, the site reference class, the shared
        // services and the common filter visitor.
        super(siteService, Lists.newArrayList(new Class[]{XmlSiteRefAdapter.SiteRefImpl.class}), propertiesToDictionaryTransformer, typeService, userService, validObjectTypeFilters, typeIds, typeQNames, ObjectQuerySpringConfig.FILTER_VISITOR_COMMON);
        this.siteService = siteService;
        this.transformer = new ExtendedRoleMapTransformer(typeService, RoleKeyToRoleConversionMap.SITE_ROLE_KEY_TO_ROLE);
    }

    @Override
    public Collection<Long> getTypeIds() {
        return TYPE_IDS;
    }

    @Override
    public SiteTemplate objectFromTv(TypedValue value) {
        return new SiteTemplate(value, typeService);
    }

    @Override
    public ObjectSaveResult save(SiteTemplate site) throws AppianObjectActionException {
        // Converts the typed CDT into the backend SiteTemplate that the service stores.
        com.torneno.sites.SiteTemplate siteTemplate = new com.torneno.sites.SiteTemplate(site);
        try {
            /*
             * Get the site in the database before it has been updated with the new data from TypedValue.
             * If the site exists with given uuid, get the before update site into the 'SiteTemplate' object that will be saved to database
             * such that properties not set in TypedValue (roleMap, public) have a non-null value
             */
            com.torneno.sites.SiteTemplate siteBeforeUpdate = siteService.get(siteTemplate.getUuid());
            siteTemplate.setRoleMap(siteBeforeUpdate.getRoleMap());
            siteTemplate.setPublic(siteBeforeUpdate.isPublic());  
        }
        catch (ObjectNotFoundException e) {
            // A site that is not stored yet is new; any other error stops the save.
        }
        catch (InsufficientPrivilegesException e) {
            // A privilege failure during the lookup stops the save and keeps the service's error
            // code.
            throw new AppianObjectActionException(e.getErrorCode(), e);
        }

        // Reached when the lookup above succeeded or the site is new. For a new site the template
        // keeps the role map and public flag it was built with.
        try {
            // createOrUpdate handles both new and existing sites; its id is returned wrapped as a
            // SITE typed value.
            Long siteId = siteService.createOrUpdate(siteTemplate);
            return new ObjectSaveResult(new TypedValue(AppianTypeLong.SITE, siteId));
        }
        catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
            // The cast reads the error code from whichever of the two exception types was caught.
            throw new AppianObjectActionException(((AppianException) e).getErrorCode(), e);
        }
    }

    @Override
    public DeleteResult delete(TypedValue id) {
        Long longId = null;
        try {
            // The identifier must hold a Long. Any other value makes the cast throw a
            // ClassCastException, which is not caught here.
            longId = (Long) id.getValue();
            siteService.delete(longId);
        }
        catch (InsufficientPrivilegesException e) {
            // longId is declared before the try, so failure results still report the id whenever
            // the cast succeeded.
            return DeleteResult.insufficientPrivileges(longId, e.getMessage());
        }
        catch (ObjectNotFoundException e) {
            return DeleteResult.objectNotFound(longId, e.getMessage());
        }
        return DeleteResult.success(longId);
    }
    
    //--------------------------------------------------------------------
    // Implements ObjectSecuritySupport
    //--------------------------------------------------------------------

    @Override
    public RoleMapWriteResult setRoleMap(Collection<TypedValue> identifiers, RoleMapDefinitionFacade facade) {  

        // Null identifiers are rejected at once; an empty collection produces an empty result.
        Objects.requireNonNull(identifiers);

        RoleMapWriteResult roleMapWriteResult = RoleMapWriteResult.getResultWithExpectedSize(identifiers.size());

        // The facade is converted once, outside the loop, so every listed site receives the same
        // roles and public flag.
        ExtendedRoleMap extendedRoleMap = transformer.toRoleMap(facade);
        // Copying into a HashSet drops duplicate roles before they are converted to the security
        // RoleMap.
        Set<Role> roles = Sets.newHashSet(extendedRoleMap.getRoles());
        RoleMap rm = RoleUtils.toRoleMap(roles);

        for (TypedValue identifier : identifiers) {
            Long siteId = (Long) identifier.getValue();

            try {
                // Loading the site first means a missing id is recorded as invalid before anything
                // is written.
                com.torneno.sites.SiteTemplate site = (com.torneno.sites.SiteTemplate) siteService.get(siteId);

                // The map is written through setRoleMap and also set on the loaded site, so the
                // later createOrUpdate, which stores the public flag, saves the same map.
                site.setRoleMap(rm);
                siteService.setRoleMap(siteId, rm);
                
                site.setPublic(extendedRoleMap.isPublic());
                siteService.createOrUpdate(site);
                
                // An id counts as a success only after both writes. If createOrUpdate throws, the
                // earlier setRoleMap write remains, but the id is recorded as a failure.
                roleMapWriteResult.addSuccessId(identifier);
            } catch (InsufficientPrivilegesException e) {
                roleMapWriteResult.addInsufficientPrivilegesId(identifier);
            } catch (ObjectNotFoundException e) {
                roleMapWriteResult.addInvalidId(identifier);
            }
        }

        return roleMapWriteResult;
    }


    @Override
    public RoleMapResult getRoleMaps(Set<TypedValue> identifiers) {
        // Each id is looked up on its own, and not-found or privilege failures are recorded
        // against that id rather than thrown.
        RoleMapResult roleMapResult = RoleMapResult.getResultWithExpectedSize(identifiers.size());
        for (TypedValue identifier : identifiers) {
            Long siteId = (Long) identifier.getValue();

            try {
                com.torneno.sites.SiteTemplate site = (com.torneno.sites.SiteTemplate) siteService.get(siteId);

                // The roles come from the service's role-map call, while the public flag comes
                // from the loaded site's visibility.
                RoleMap rm = siteService.getRoleMap(siteId);

                Set<Role> roles = RoleUtils.toRoleSet(rm);
                com.torneno.suiteapi.common.RoleMap roleMap = new com.torneno.suiteapi.common.RoleMap();
                roleMap.setRoles(roles.toArray(new Role[roles.size()]));
                // A site counts as public when its visibility supports the PUBLIC flag.
                boolean isPublic = Visibility.isSupported(site.getVisibility(), Visibility.VisibilityFlags.PUBLIC);

                // Roles and flag go back through the same transformer that setRoleMap uses, so
                // reading returns the facade form that writing accepts.
                RoleMapDefinitionFacade facade = transformer.toRoleMapDefinition(new ExtendedRoleMap(roleMap, isPublic));
                roleMapResult.addRoleMapDefinitionFacade(identifier, facade);

            } catch (InsufficientPrivilegesException e) {
                roleMapResult.addInsufficientPrivilegesId(identifier);
            } catch (ObjectNotFoundException e) {
                roleMapResult.addInvalidId(identifier);
            }
        }

        return roleMapResult;
    }

}
