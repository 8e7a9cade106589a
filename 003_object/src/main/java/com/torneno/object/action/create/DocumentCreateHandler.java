package com.torneno.object.action.create;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.process.runtime.forms.components.InlineFileUpload;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Preconditions;

/**
 * Create handler for Documents
 */
public class DocumentCreateHandler implements CreateHandler {

  private final ContentCreateHelper contentCreateHelper;

  public DocumentCreateHandler(ContentCreateHelper contentCreateHelper) {
    this.contentCreateHelper = contentCreateHelper;
  }

  /**
   * Document create action allows moving a newly uploaded file into the platform
   * Or allows creating an empty document with a given name
   * Parameters are passed in as key-value pairs
   * Key-values being "name", "description", "parentId", "contentId"
   *
   * @param value map containing keys for "name", "description", "parentId" and "contentId"
   *              name -      (String) The name of the new uploaded file or the name to give the new empty
   *              document
   *              description -      (String) The description for the new uploaded file or the new empty
   *              document
   *              parentId -  (Long) The FolderID in which the document will be placed into
   *              contentId - (Long)(Optional) The ContentID of the newly uploaded file, set to null on empty
   *              document creation
   * @param selectContext service finder for getting ContentService
   * @return ObjectSaveResult on a successful create
   * @throws AppianObjectActionException if the uploaded file cannot be moved
   */
  @Override
  public ObjectSaveResult create(Value<?> value,SelectContext selectContext) throws AppianObjectActionException {
    Dictionary valueDict =  (Dictionary)value.getValue();

    String name = (String) valueDict.getValue(ObjectPropertyName.NAME.getParameterName()).getValue();
    String description = (String) valueDict.getValue(ObjectPropertyName.DESCRIPTION.getParameterName()).getValue();

    // Both keys must be present in the dictionary. An entry with a null inner value reads as null.
    Long parentId = getLongPropertyOrNull(valueDict, ObjectPropertyName.PARENT_ID);
    Long fileId = getLongPropertyOrNull(valueDict, ObjectPropertyName.CONTENT_ID);
    // The parent check runs before the name check, so a request missing both reports the parent.
    Preconditions.checkNotNull(parentId, "Parent folder id cannot be null");

    TypedValue destination = new TypedValue(AppianTypeLong.FOLDER, parentId);

    Preconditions.checkArgument(name != null && name.length() > 0, "File name cannot be null or empty");

    ContentService contentService = selectContext.findServiceMatch(ContentService.class);

    Long id;
    // A contentId means an already uploaded file is moved into the parent folder under the given
    // name and description. Without one, an empty document is created.
    if (fileId != null) {
      Long idAfterMove = InlineFileUpload.moveFile(fileId, name, description, destination,
          contentService, selectContext.getServiceContext());
      // A null id from the move is the only failure signal checked here. It is reported as an
      // action error.
      if (idAfterMove == null) {
        throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_CANNOT_MOVE_UPLOADED_FILE);
      }
      
      id = idAfterMove;
    } else {
      // Allows creating a file without content (empty document)
      Document document = new Document(parentId, name, "");

      document.setDescription(description);
      document.setSecurity(143);

      // No unique-name check is made, so the folder may end up holding several documents with the
      // same name.
      id = this.contentCreateHelper.createContentWithoutUniqueNameCheck(contentService, document);
    }

    return new ObjectSaveResult(AppianTypeLong.CONTENT_DOCUMENT, id);
  }

  /**
   * Gets the propertyName from dictionary
   * Returns Long value if not null
   *
   * @param dictionary key-value mappings of parameters
   * @param property the property name to lookup
   * @return null or long value
   */
  private Long getLongPropertyOrNull(Dictionary dictionary, ObjectPropertyName property) {
    Long fileId = null;
    Value extractedValue = dictionary.getValue(property.getParameterName());

    // A non-null value must be an Integer. It is widened to Long, so 42 becomes 42L, and any other
    // type throws ClassCastException.
    if (extractedValue.getValue() != null) {
      fileId = ((Integer)extractedValue.getValue()).longValue();
    }

    return fileId;
  }
}
