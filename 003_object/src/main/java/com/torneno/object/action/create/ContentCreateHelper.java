/*
 * Wraps the content service's create, create-version and clone calls, mapping their checked
 * exceptions onto AppianObjectActionException error codes for callers to show users. Storage
 * limits and unexpected cases become runtime exceptions instead. Thin wrappers fix the uniqueness
 * level that is passed through: type, parent or none. assertNameAndCreate and
 * assertNameAndCreateVersion optionally apply a role map after saving. The version path applies it
 * through an administrator service context across all versions. The class has no fields, so one
 * instance can be shared between callers.
 */
package com.torneno.object.action.create;

import com.torneno.content.CloneOverrideFields;
import com.torneno.content.ExtendedContentService;
import com.torneno.content.InvalidParentContentException;
import com.torneno.content.ParentContentPrivilegeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.Approval;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.ContentExpiredException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.NotLockOwnerException;
import com.torneno.suiteapi.content.exceptions.PendingApprovalException;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.base.Preconditions;

/**
 * Holds helper methods for saving and cloning content objects.
 */
public class ContentCreateHelper {

  /**
   * Passes UNIQUE_FOR_TYPE, so the name must be unique among all items of the same content type.
   */
  private Long createContentUniqueForAll(ContentService contentService, Content content) throws AppianObjectActionException {
    return createContent(contentService, content, Content.UNIQUE_FOR_TYPE);
  }

  /**
   * Passes UNIQUE_FOR_PARENT, so the name only has to be unique within the same parent.
   */
  public Long createContentUniqueForParent(ContentService contentService, Content content) throws AppianObjectActionException {
    return createContent(contentService, content, Content.UNIQUE_FOR_PARENT);
  }

  /**
   * Passes UNIQUE_NONE, so duplicate names are allowed.
   */
  public Long createContentWithoutUniqueNameCheck(ContentService contentService, Content content) throws AppianObjectActionException {
    return createContent(contentService, content, Content.UNIQUE_NONE);
  }

  /**
   * Same type-wide uniqueness as createContentUniqueForAll, but saves a new version of an existing
   * item.
   */
  private Long createContentVersionUniqueForAll(ContentService contentService, Content content) throws AppianObjectActionException {
    return createContentVersion(contentService, content, Content.UNIQUE_FOR_TYPE);
  }

    /**
   * Call clone and convert exceptions
   */
  public Content cloneContent(ExtendedContentService extendedContentService, Long id, CloneOverrideFields cloneOverrideFields,
      Integer uniqueness) throws AppianObjectActionException {
    String name = cloneOverrideFields.getName();
    // Rejects a null or empty name, for example an empty string, with IllegalArgumentException
    // before the service is called.
    Preconditions.checkArgument(name != null && name.length() > 0, "Name cannot be null or empty");
    try {
      return extendedContentService.clone(id, cloneOverrideFields, uniqueness);
    } catch (InvalidContentException e) {
      // A missing source item and a missing privilege, handled next, map to the same "not
      // available" code, so the user sees one message for both.
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_OBJECT_TO_DUPLICATE_NOT_AVAILABLE, e);
    } catch (PrivilegeException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_OBJECT_TO_DUPLICATE_NOT_AVAILABLE, e);
    } catch (InsufficientNameUniquenessException e) {
      // The requested name is passed as a message argument, so the user sees which name collided.
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_DUPLICATE_NAME, e, cloneOverrideFields.getName());
    } catch (StorageLimitException e) {
      // Reaching the storage limit is a server condition, not a user input error, so it is thrown
      // as a runtime exception.
      throw new AppianObjectRuntimeException("Content cannot be stored because storage limit has been reached on the server", e);
    } catch (InvalidParentContentException e) {
      // The parent folder errors are mapped separately: a bad parent reads as folder not found,
      // and a parent without modify rights reads as permission denied.
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_FOLDER_NOT_FOUND, e);
    } catch (ParentContentPrivilegeException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_FOLDER_MODIFY_PERMISSION_DENIED, e);
    }
  }

  private Long createContent(ContentService contentService, Content content, Integer uniqueness) throws AppianObjectActionException {
    try {
      Long contentId = contentService.create(content, uniqueness);
      return contentId;
    } catch (PrivilegeException e) {
      // A privilege failure on create is reported as missing modify rights on the target folder.
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_FOLDER_MODIFY_PERMISSION_DENIED, e);
    } catch (InvalidUserException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED, e);
    } catch (InvalidContentException e) {
      // Invalid content on create is reported as the folder not being found.
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_FOLDER_NOT_FOUND, e);
    } catch (InsufficientNameUniquenessException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_DUPLICATE_NAME, e, content.getName());
    } catch (DuplicateUuidException e) {
      // A duplicate UUID is not something the user can fix, so it is treated as an unexpected
      // runtime error.
      throw new AppianObjectRuntimeException("An unexpected error occurred while creating the content item", e);
    } catch (StorageLimitException e) {
      throw new AppianObjectRuntimeException("Content cannot be stored because storage limit has been reached on the server", e);
    }
  }

  private Long createContentVersion(ContentService contentService, Content content, Integer uniqueness)
      throws AppianObjectActionException {
    Long newVersionId;
    Approval approval = null;
    try {
      approval = contentService.createVersion(content, uniqueness);
    } catch (PrivilegeException | NotLockOwnerException | PendingApprovalException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_FOLDER_MODIFY_PERMISSION_DENIED, e);
    } catch (InvalidUserException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED, e);
    } catch (InvalidContentException | ContentExpiredException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_FOLDER_NOT_FOUND, e);
    } catch (InsufficientNameUniquenessException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_DUPLICATE_NAME, e, content.getName());
    } catch (StorageLimitException e) {
      throw new AppianObjectRuntimeException("Content cannot be stored because storage limit has been reached on the server", e);
    }
    // The first element of the approval's id array is taken as the new version id.
    newVersionId = approval.getId()[0];
    return newVersionId;
  }

  /**
   * Asserts that the name of the content is legal and creates a content item of the given content
   * type. If a rolemap is given, it is set on the created content item.
   *
   * @param result content representation to be saved
   * @param roleMap rolemap to set on the created content, or null
   * @param contentService content service to be passed into the helper
   * @param contentType content type for content object
   * @returns ObjectSaveResult, which includes a TypedValue representing the designObjectTypeId and
   *          ID of the new object
   * @throws AppianObjectActionException
   */
  public ObjectSaveResult assertNameAndCreate(
      Content result,
      ContentRoleMap roleMap,
      ContentService contentService,
      Type<Integer> contentType) throws AppianObjectActionException {
    String name = result.getName();
    // The same non-empty name rule as in cloneContent is enforced before creation.
    Preconditions.checkArgument(name != null && name.length() > 0, "Name cannot be null or empty");
    Long id = createContentUniqueForAll(contentService, result);
    if (roleMap != null) {
      try {
        // The content already exists when this runs, so a failure here throws a runtime exception
        // and leaves the item created without its role map.
        contentService.setRoleMap(id, roleMap, false);
      } catch (PrivilegeException | InvalidContentException | InvalidUserException e) {
        throw new AppianObjectRuntimeException("A role map could not be set by a clone operation.", e);
      }
    }
    // The TypedValue keeps the Long id, while the Value is built from the int-narrowed id.
    return new ObjectSaveResult(new TypedValue(contentType.getTypeId(), id), contentType.valueOf(id.intValue()));
  }

    /**
   * Creates a new version of the given content item. If a rolemap is given, it is set on all
   * versions of the content item.
   */
  public ObjectSaveResult assertNameAndCreateVersion(Content result, ContentRoleMap roleMap, ContentService contentService,
      Type contentType) throws AppianObjectActionException {
    // Unlike assertNameAndCreate, no empty-name check runs here; the service's own uniqueness
    // check is the only name validation.
    Long id = createContentVersionUniqueForAll(contentService, result);
    if (roleMap != null) {
      setRoleMap(id, roleMap);
    }
    return new ObjectSaveResult(new TypedValue(contentType.getTypeId(), id), contentType.valueOf(id.intValue()));
  }

  private void setRoleMap(Long id, ContentRoleMap roleMap) {
    // An administrator service context is used, so the role map is applied regardless of the
    // calling user's own rights on the item.
    ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
    ExtendedContentService adminExtendedContentService =
        (ExtendedContentService) ServiceLocator.getService(adminSc, "extended-content-service");
    try {
      adminExtendedContentService.setRoleMapForAllVersions(id, roleMap, 2);
    } catch (PrivilegeException | InvalidContentException | InvalidUserException e) {
      // The new version has already been saved, so a role map failure surfaces as a runtime
      // exception after the save.
      throw new AppianObjectRuntimeException("Unable to set the role map of the updated expression rule", e);
    }
  }
}
