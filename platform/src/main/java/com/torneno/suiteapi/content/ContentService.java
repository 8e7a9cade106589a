/*
 * Declares the content engine operations the program uses: creating items and new versions,
 * reading them by id or uuid, listing children, moving, deleting, and reading or replacing role
 * maps. Items are addressed by numeric id; the uuid lookups turn uuids into those ids. Each
 * failure a caller must handle is a checked exception in the signature.
 */
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.exceptions.ContentExpiredException;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.IllegalRecursionException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.content.exceptions.NotLockOwnerException;
import com.torneno.suiteapi.content.exceptions.PendingApprovalException;

/**
 * The content engine: content items, their versions, their place in the folder tree and their
 * role maps.
 */
public interface ContentService {

  /**
   * Returns the id of the new item. Uniqueness is one of the name uniqueness modes, and a name
   * clash in that scope raises InsufficientNameUniquenessException.
   */
  Long create(Content content, Integer uniqueness) throws PrivilegeException, InvalidUserException,
      InvalidContentException, InsufficientNameUniquenessException, DuplicateUuidException, StorageLimitException;

  /**
   * Returns an Approval holding the ids of the versions it made, not a single id. It can fail on
   * another user's lock or on a change awaiting approval.
   */
  Approval createVersion(Content content, Integer uniqueness) throws PrivilegeException, NotLockOwnerException,
      PendingApprovalException, InvalidUserException, InvalidContentException, ContentExpiredException,
      InsufficientNameUniquenessException, StorageLimitException;

  /**
   * The version argument chooses which version to read, such as ContentConstants.VERSION_CURRENT.
   * The uuid overload below does the same lookup by uuid.
   */
  Content getVersion(Long id, Integer version) throws PrivilegeException, InvalidContentException, InvalidVersionException;

  Content getVersion(String uuid, Integer version) throws PrivilegeException, InvalidContentException, InvalidVersionException;

  ResultList getVersionsList(Long[] ids, Integer version, int typeMask) throws InvalidTypeMaskException, InvalidVersionException;

  ResultList getContentList(Long[] ids, int typeMask) throws InvalidTypeMaskException;

  Long[] getAllChildrenIds(Long id, ContentFilter filter, Integer modifiers) throws InvalidContentException, InvalidTypeMaskException;

  Long getIdByUuid(String uuid);

  Long[] getIdsByUuid(String[] uuids);

  /**
   * Records the size of the document's stored file on its current version.
   */
  void setSizeOfDocumentVersion(Long documentId) throws PrivilegeException, InvalidContentException;

  void move(Long id, Long newParent) throws PrivilegeException, InvalidContentException, IllegalRecursionException;

  /**
   * Fails with HasChildrenException when an item still has children. The array overload deletes
   * several items in one call.
   */
  void delete(Long id, Boolean permanently) throws PrivilegeException, InvalidContentException, HasChildrenException;

  void delete(Long[] ids, Boolean permanently) throws PrivilegeException, InvalidContentException, HasChildrenException;

  ContentRoleMap getRoleMap(Long id, boolean aggregate) throws PrivilegeException, InvalidContentException;

  ContentRoleMap getRoleMap(Long id, int flags) throws PrivilegeException, InvalidContentException;

  void setRoleMap(Long id, ContentRoleMap roleMap, boolean aggregate) throws PrivilegeException, InvalidContentException, InvalidUserException;

  void setRoleMapForAllVersions(Long id, ContentRoleMap roleMap, boolean aggregate)
      throws PrivilegeException, InvalidContentException, InvalidUserException;
}
