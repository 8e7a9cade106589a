package com.torneno.process.runtime.forms.components;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.type.TypedValue;

import org.apache.log4j.Logger;

/**
 * Files uploaded through a form: moves an uploaded document into its folder.
 */
public final class InlineFileUpload {
  private static final Logger LOG = Logger.getLogger(InlineFileUpload.class);

  private InlineFileUpload() {
  }

  /**
   * Moves the uploaded document into the destination folder under the given name and description.
   *
   * @return the document's id, or null when it could not be moved
   */
  public static Long moveFile(Long fileId, String name, String description, TypedValue destination,
      ContentService contentService, ServiceContext serviceContext) {
    try {
      Long folderId = ((Number) destination.getValue()).longValue();
      Content document = contentService.getVersion(fileId, ContentConstants.VERSION_CURRENT);
      contentService.move(fileId, folderId);
      document.setParent(folderId);
      document.setName(name);
      document.setDescription(description);
      contentService.createVersion(document, Content.UNIQUE_NONE);
      return fileId;
    } catch (Exception e) {
      LOG.warn("Could not move uploaded file " + fileId + " for " + serviceContext, e);
      return null;
    }
  }
}
