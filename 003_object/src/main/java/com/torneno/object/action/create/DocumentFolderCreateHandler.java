/*
 * Creates a document folder from a dictionary value: the value is cast to a knowledge folder, its
 * name must be non-empty, a missing or community-root parent is moved to the knowledge root, and
 * the folder is saved through the content service without a unique-name check. The new content id
 * comes back typed as a content folder.
 */
package com.torneno.object.action.create;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;
import com.torneno.type.AppianTypeLong;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.beans.IntrospectionException;

public class DocumentFolderCreateHandler implements CreateHandler {

  @VisibleForTesting
  protected static final String NAME_CANNOT_BE_NULL_OR_EMPTY = "Document folder name cannot be null or empty";

  private final ContentCreateHelper contentCreateHelper;

  public DocumentFolderCreateHandler(ContentCreateHelper contentCreateHelper) {
    this.contentCreateHelper = contentCreateHelper;
  }

  @Override
  public ObjectSaveResult create(Value<?> value, SelectContext selectContext) throws AppianObjectActionException {
    Content newFolder = null;
    try {
      // The cast reads the dictionary fields into a new folder object; any reflection failure
      // during the cast becomes an unchecked runtime exception, not an action exception.
      newFolder = (Content) value.cast(selectContext.getServiceContext(), KnowledgeFolder.class);
    } catch (InstantiationException | IllegalAccessException | IntrospectionException e) {
      throw new AppianObjectRuntimeException("Invalid dictionary passed in", e);
    }

    // Both null and "" names fail here with an IllegalArgumentException carrying this message,
    // before any service is contacted.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(newFolder.getName()), NAME_CANNOT_BE_NULL_OR_EMPTY);

    Long parent = newFolder.getParent();
    // A folder asked to sit directly under the community root is placed under the knowledge root
    // instead, the same as a folder with no parent.
    if (parent == null || parent.equals(ContentConstants.COMMUNITY_ROOT)) {
      newFolder.setParent(ContentConstants.KNOWLEDGE_ROOT);
    }

    newFolder.setSecurity(143);
    ContentService contentService = selectContext.findServiceMatch(ContentService.class);

    // The helper returns the id of the saved content, which becomes the identifier of the result.
    return new ObjectSaveResult(AppianTypeLong.CONTENT_FOLDER,
        contentCreateHelper.createContentWithoutUniqueNameCheck(contentService, newFolder));
  }
}
