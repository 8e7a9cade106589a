/*
 * Declares the content calls beyond ContentService, each keyed by content ids or a Content value.
 * Every method declares PrivilegeException, so callers must handle a refused privilege on each
 * call, alongside the validity and naming exceptions specific to that call.
 */
package com.torneno.content;

import com.torneno.object.service.AppianObjectServiceSupport;
import com.torneno.object.test.TestData;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.IllegalRecursionException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;
import java.util.Optional;

/**
 * The content engine's calls beyond ContentService: cloning, partial updates, role maps in bulk
 * and the test data of content items. Registered as "extended-content-service", it also answers
 * the object queries on content.
 */
public interface ExtendedContentService extends ContentService, AppianObjectServiceSupport {

  /**
   * The override fields replace the source's name, description and parent, which is where the two
   * parent exceptions can come from; uniqueness is boxed here, so a caller can pass null, unlike
   * in updateFields.
   */
  Content clone(Long id, CloneOverrideFields overrideFields, Integer uniqueness) throws InvalidContentException,
      PrivilegeException, InsufficientNameUniquenessException, StorageLimitException, InvalidParentContentException,
      ParentContentPrivilegeException;

  /**
   * Only the fields chosen by columns are written; the throws list also covers duplicate uuids and
   * recursive parentage.
   */
  void updateFields(Content content, Integer[] columns, int uniqueness) throws PrivilegeException, InvalidContentException,
      InsufficientNameUniquenessException, InvalidUserException, IllegalRecursionException, DuplicateUuidException;

  void setRoleMapForAllVersions(Long id, ContentRoleMap roleMap, int flags)
      throws PrivilegeException, InvalidContentException, InvalidUserException;

  /**
   * The arrays of the result follow the order of ids.
   */
  ParentedRoleMaps getParentedRoleMaps(boolean aggregate, Long[] ids) throws PrivilegeException, InvalidContentException;

  void saveTestData(Content content, List<TypedValue> testCases) throws PrivilegeException;

  /**
   * Returns an Optional rather than null, so callers test for presence before reading the test
   * data.
   */
  Optional<TestData> getTestData(Content content) throws PrivilegeException;
}
