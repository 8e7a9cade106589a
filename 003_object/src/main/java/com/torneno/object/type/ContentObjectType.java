/*
 * Reads and writes security role maps for content objects, and stores or fetches test data for one
 * content version, all through the legacy content services. Writing handles identifiers one at a
 * time: it picks an actor modifier and a security-flag modifier from the identifier's instance
 * type, applies both to the current role map, and saves the result for all versions. Reading
 * fetches main and parent role maps for all ids in one batch call and converts each through the
 * shared ContentRoleMapTransformer. Results record each identifier as succeeded, invalid or
 * lacking privileges.
 */
package com.torneno.object.type;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.content.ContentType;
import com.torneno.content.ExtendedContentService;
import com.torneno.content.ParentedRoleMaps;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.action.security.ContentRoleMapTransformer;
import com.torneno.object.action.security.ObjectSecuritySupport;
import com.torneno.object.action.security.RoleKeyToRoleConversionMap;
import com.torneno.object.action.security.RoleMapDefinitionFacade;
import com.torneno.object.action.security.RoleMapResult;
import com.torneno.object.action.security.RoleMapWriteResult;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.test.TestData;
import com.torneno.object.test.TestDataSupport;
import com.torneno.object.type.content.ContentRoleMapActorsModifier;
import com.torneno.object.type.content.ContentRoleMapModifier;
import com.torneno.object.type.content.InheritAndDefaultFlagsModifier;
import com.torneno.object.type.content.InheritFlagModifier;
import com.torneno.object.type.content.NoActionFlagsModifier;
import com.torneno.object.type.content.SecurityFlagsModifier;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class ContentObjectType implements ObjectSecuritySupport, TestDataSupport {
  /**
   * These are static instances shared by all calls. The two switch methods below choose among them
   * by type.
   */
  private static final ContentRoleMapActorsModifier DEFAULT_ACTORS_MODIFIER = new ContentRoleMapActorsModifier(ContentRoleMapTransformer.ROLE_KEY_TO_ROLE);
  private static final ContentRoleMapActorsModifier COMMUNITY_ACTORS_MODIFIER = new ContentRoleMapActorsModifier(RoleKeyToRoleConversionMap.COMMUNITY_ROLE_KEY_TO_ROLE);
  private static final SecurityFlagsModifier INHERIT_FLAG_MODIFIER = new InheritFlagModifier();
  private static final SecurityFlagsModifier INHERIT_AND_DEFAULT_FLAG_MODIFIER = new InheritAndDefaultFlagsModifier();
  private static final SecurityFlagsModifier IGNORE_INHERIT_AND_DEFAULT_FLAGS_MODIFIER = new NoActionFlagsModifier();

  private final LegacyServiceProvider legacyServiceProvider;
  private final ContentRoleMapTransformer transformer;

  /**
   * Other callers use the static get factory, which builds the transformer from a TypeService.
   */
  @VisibleForTesting
  ContentObjectType(LegacyServiceProvider legacyServiceProvider, ContentRoleMapTransformer transformer) {
    this.legacyServiceProvider = legacyServiceProvider;
    this.transformer = transformer;
  }

  @Override
  public Collection<Long> getTypeIds() {
    return ContentType.getContentDatatypeIds();
  }

  @Override
  public RoleMapWriteResult setRoleMap(Collection<TypedValue> identifiers,
      RoleMapDefinitionFacade facade) throws AppianObjectActionException {
    ContentService contentService = legacyServiceProvider.getContentService();
    // Each identifier ends up in exactly one bucket: success, insufficient privileges or invalid.
    // The exception is an unexpected error, which aborts the loop.
    RoleMapWriteResult writeResult = RoleMapWriteResult.getResultWithExpectedSize(identifiers.size());
    // The administrator list and inherit flag are read once and applied to every identifier. A
    // null inherit counts as false.
    List<String> administrators = facade.getUsersInRole(RoleMapDefinitionFacade.RoleKey.ADMINISTRATOR);
    Boolean inherit = facade.getInherit();
    boolean doesInherit = inherit == null ? false : inherit;
    for (TypedValue identifier : identifiers) {
      Long id = (Long) identifier.getValue();
      int typeId = identifier.getInstanceType().intValue();
      try {
        ContentRoleMap crm = contentService.getRoleMap(id, true);
        ContentRoleMapActorsModifier actorsModifier = getRolesModifierForType(typeId);
        SecurityFlagsModifier defaultAndInheritModifier = getSecurityModifierForType(typeId);
        ContentRoleMapModifier roleMapModifier = new ContentRoleMapModifier(actorsModifier, defaultAndInheritModifier);
        // The current version is loaded only for its creator, which the modifier receives along
        // with the administrators.
        Content content = contentService.getVersion(id, ContentConstants.VERSION_CURRENT);
        roleMapModifier.modifyContentRoleMap(crm, facade, doesInherit, administrators, content.getCreator());
        // Success is recorded only after this write returns, so an identifier that throws at any
        // earlier step is never marked successful.
        contentService.setRoleMapForAllVersions(id, crm, false);
        writeResult.addSuccessId(identifier);
      } catch (PrivilegeException e) {
        writeResult.addInsufficientPrivilegesId(identifier);
      } catch (InvalidContentException e) {
        writeResult.addInvalidId(identifier);
      } catch (InvalidUserException | InvalidVersionException e) {
        throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_UNEXPECTED_ERROR, e);
      }
    }
    return writeResult;
  }

  /**
   * Type ids 20 and 63 get the actors modifier built on COMMUNITY_ROLE_KEY_TO_ROLE. Every other
   * type uses the one built on ContentRoleMapTransformer.ROLE_KEY_TO_ROLE.
   */
  private static ContentRoleMapActorsModifier getRolesModifierForType(int type) {
    ContentRoleMapActorsModifier actorsModifier;
    switch (type) {
    case 20:
    case 63:
      actorsModifier = COMMUNITY_ACTORS_MODIFIER;
      break;
    default:
      actorsModifier = DEFAULT_ACTORS_MODIFIER;
      break;
    }
    return actorsModifier;
  }

  /**
   * Ids 12 and 61 get InheritFlagModifier. Ids 13, 19, 20, 60, 62 and 63 get
   * NoActionFlagsModifier. Any other id gets InheritAndDefaultFlagsModifier. For example, type 20
   * pairs the community actors modifier with NoActionFlagsModifier.
   */
  private static SecurityFlagsModifier getSecurityModifierForType(int type) {
    SecurityFlagsModifier securityFlagsModifier;
    switch (type) {
    case 12:
    case 61:
      securityFlagsModifier = INHERIT_FLAG_MODIFIER;
      break;

    case 13:
    case 19:
    case 20:
    case 60:
    case 62:
    case 63:
      securityFlagsModifier = IGNORE_INHERIT_AND_DEFAULT_FLAGS_MODIFIER;
      break;
    default:
      securityFlagsModifier = INHERIT_AND_DEFAULT_FLAG_MODIFIER;
      break;
    }
    return securityFlagsModifier;
  }

  @Override
  public RoleMapResult getRoleMaps(Set<TypedValue> identifiers) {
    ExtendedContentService contentService = legacyServiceProvider.getExtendedContentService();
    RoleMapResult result = RoleMapResult.getResultWithExpectedSize(identifiers.size());
    // Identifiers are copied into two parallel arrays in the set's iteration order, so index i in
    // the batch results lines up with identifierArray[i]. An empty set gives zero-length arrays
    // and an empty result.
    int size = identifiers.size();
    Long[] ids = new Long[size];
    TypedValue[] identifierArray = new TypedValue[size];
    int index = 0;
    for (TypedValue identifier : identifiers) {
      ids[index] = (Long) identifier.getValue();
      identifierArray[index] = identifier;
      index++;
    }

    ParentedRoleMaps parentedRoleMaps;
    try {
      parentedRoleMaps = contentService.getParentedRoleMaps(true, ids);
    } catch (Exception e) {
      for (TypedValue identifier : identifierArray) {
        result.addInvalidId(identifier);
      }
      return result;
    }
    ContentRoleMap[] mainrm = parentedRoleMaps.getMainRoleMap();
    ContentRoleMap[] parentrm = parentedRoleMaps.getParentRoleMap();
    String[] preferredEditor= parentedRoleMaps.getPreferredEditor();
    String[] extension = parentedRoleMaps.getExtension();
    for (int i = 0; i < size; i++) {
      TypedValue identifier = identifierArray[i];
      ContentRoleMap crm = mainrm[i];
      ContentRoleMap parentRoleMap = parentrm[i];
      // A null main role map marks that id invalid. The inherited definition is added only when
      // both the parent map and its converted facade are non-null. The main facade is then added
      // with that index's preferred editor and extension.
      if (crm != null) {
        if (parentRoleMap != null) {
          RoleMapDefinitionFacade parentFacade = transformer.toRoleMapDefinition(parentRoleMap);
          if (parentFacade != null) {
            result.addInheritedRoleMapDefinitionFacade(identifier, parentFacade);
          }
        }
        RoleMapDefinitionFacade facade = transformer.toRoleMapDefinition(crm);
        result.addRoleMapDefinitionFacade(identifier, facade, preferredEditor[i], extension[i]);
      } else {
        result.addInvalidId(identifier);
      }
    }
    return result;
  }

  /**
   * Bit helpers on an int security value. For example, with security 0b1011, removeFlag(…, 0b0010)
   * gives 0b1001 and addFlag(…, 0b0100) gives 0b1111.
   */
  public static int removeFlag(int security, int flagToRemove) {
    return security & ~flagToRemove;
  }

  public static int addFlag(int security, int flagToAdd) {
    return security | flagToAdd;
  }

  /**
   * True only when every bit of flag is set. containsFlag(0b1010, 0b0011) is false because the AND
   * gives 0b0010. A flag of 0 always yields true.
   */
  public static boolean containsFlag(int security, int flag) {
    return (security & flag) == flag;
  }

  public static ContentObjectType get(LegacyServiceProvider legacyServiceProvider, TypeService typeService) {
    return new ContentObjectType(legacyServiceProvider, new ContentRoleMapTransformer(typeService));
  }
  
  /**
   * A missing content or version becomes ObjectNotFoundException carrying the uuid.
   */
  @Override
  public void saveTestData(String uuid, Integer version,List<TypedValue> testCases)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    ExtendedContentService ecs = legacyServiceProvider.getExtendedContentService();
    com.torneno.suiteapi.content.Content content;
    try {
      content = ecs.getVersion(uuid, version);
      ecs.saveTestData(content, testCases);
    } catch (InvalidContentException | InvalidVersionException e) {
      throw new ObjectNotFoundException(uuid, ErrorCode.APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST);
    }
  }

  /**
   * Uses the same lookup as saveTestData. The Optional comes straight from the extended service,
   * so that service decides whether it is empty.
   */
  @Override
  public Optional<TestData> getTestData(String uuid, Integer version)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    ExtendedContentService ecs = legacyServiceProvider.getExtendedContentService();
    com.torneno.suiteapi.content.Content content;
    try {
      content = ecs.getVersion(uuid, version);
      return ecs.getTestData(content);
    } catch (InvalidContentException | InvalidVersionException e) {
      throw new ObjectNotFoundException(uuid, ErrorCode.APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST);
    }
  }

}
