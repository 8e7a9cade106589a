/*
 * Creates or clones content items of one content class and type, both fixed at construction, and
 * leaves persistence and exception mapping to ContentCreateHelper. create casts the incoming
 * dictionary to the content class and sets a fixed security value. It then adjusts a few
 * attributes and creates the item with name uniqueness across its type and no role map. clone
 * copies an existing item through the extended content service, overriding name, description and
 * parent. For subtype 3 it also rewrites the original UUID inside the definition and saves the
 * attributes again. Both paths return values typed by contentType.
 */
package com.torneno.object.action.create;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.content.CloneOverrideFields;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.IllegalRecursionException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.beans.IntrospectionException;
import java.util.Map;

/**
 * {@link ContentCreateHandler} is an implementation of {@link CreateHandler} that creates content
 * items of a given content class.
 *
 * It is also an implementation of {@link CloneHandler} since many clone operations are implemented
 * the same way as content creation.
 *
 */
public class ContentCreateHandler implements CreateHandler, CloneHandler {

  private final ContentCreateHelper contentCreateHelper;
  private final Class<? extends Content> contentClass;
  /**
   * Used only to type the returned ids and results; the content class alone decides what the
   * dictionary is cast into.
   */
  private final Type<Integer> contentType;

  public ContentCreateHandler(ContentCreateHelper contentCreateHelper, Class<? extends Content> contentClass, Type<Integer> contentType) {
    this.contentCreateHelper = contentCreateHelper;
    this.contentClass = contentClass;
    this.contentType = contentType;
  }

  @Override
  public ObjectSaveResult create(Value<?> value, SelectContext selectContext) throws AppianObjectActionException {
    Dictionary valueDict = (Dictionary) value.getValue();
    // Read from the raw dictionary and copied into the attributes map only when non-null.
    String preferredEditor = (String) valueDict.getValue("preferredEditor").getValue();

    Content result = null;
    try {
      // The cast converts the dictionary into an instance of contentClass; reflection and bean
      // failures mean the dictionary did not fit that class and become a runtime exception.
      result = (Content) value.cast(selectContext.getServiceContext(), contentClass);
    } catch (InstantiationException | IllegalAccessException | IntrospectionException e) {
      throw new AppianObjectRuntimeException("Invalid dictionary passed in", e);
    }

    result.setSecurity(143);
    Map<String, Object> attributes = result.getAttributes();
    // Handle some special fields that need to be flattened/adjusted prior to save
    fixAttributes(preferredEditor, attributes);

    ContentService contentService = selectContext.findServiceMatch(ContentService.class);
    // No role map is passed, so only creation happens; an empty name makes the helper throw
    // IllegalArgumentException before anything is saved.
    return contentCreateHelper.assertNameAndCreate(result, null, contentService, contentType);
  }

  private void fixAttributes(String preferredEditor, Map<String, Object> attributes) {
    if (preferredEditor != null) {
      attributes.put("preferredEditor", preferredEditor);
    }

    // A returnType key holding an Integer is widened to Long, for example 5 becomes 5L; a key
    // present with a null value raises the NullPointerException that is wrapped below.
    if (attributes.containsKey("returnType")) {
      Integer val = (Integer) attributes.get("returnType");
      try {
        attributes.put("returnType", val.longValue());
      } catch (NullPointerException e) {
        throw new AppianObjectRuntimeException("Return type for typedValue should not be null", e);
      }
    }

    if (attributes.containsKey("value")) {
      Object val = attributes.get("value");
      // Only Integer values are widened to Long; a value of any other type, or null, is left as it
      // is.
      if (val instanceof Integer) {
        attributes.put("value", ((Integer) val).longValue());
      }
    }
  }

  @Override
  public Value<?> clone(Value<?> value, Value<?> id, SelectContext selectContext) throws AppianObjectActionException {
    Dictionary valueDict = (Dictionary) value.getValue();
    String name = (String) valueDict.getValue(ObjectPropertyName.NAME.getParameterName()).getValue();
    String description = (String) valueDict.getValue(ObjectPropertyName.DESCRIPTION.getParameterName()).getValue();
    // The parent is read as an Integer and passed to the clone overrides; the id below must also
    // hold an Integer, which is widened to Long for the service.
    Integer parent = (Integer) valueDict.getValue(ObjectPropertyName.PARENT.getParameterName()).getValue();
    Long originalId = ((Integer) id.getValue()).longValue();

    ExtendedContentService extendedContentService = selectContext.findServiceMatch(LegacyServiceProvider.class).getExtendedContentService();

    // UNIQUE_FOR_TYPE makes the clone's name unique among items of the same type; an empty name is
    // rejected by the helper with IllegalArgumentException.
    Content result = contentCreateHelper.cloneContent(
        extendedContentService,
        originalId,
        new CloneOverrideFields(name, description, parent),
        ContentConstants.UNIQUE_FOR_TYPE);

    // Query rule subtype
    if (result.getSubtype().intValue() == 3) {
      // The cloned definition still refers to the original UUID; replace it with the clone's UUID.
      String originalUuid;
      try {
        // The original was just cloned successfully, so failing to read its current version is
        // treated as an impossible state rather than a user error.
        originalUuid = extendedContentService.getVersion(originalId, ContentConstants.VERSION_CURRENT).getUuid();
      } catch (PrivilegeException | InvalidContentException | InvalidVersionException e) {
        throw new IllegalStateException("Unable to access object that must exist");
      }
      String newUuid = result.getUuid();

      Map<String, Object> attributes = result.getAttributes();
      String definition = (String) attributes.get("definition");
      // String.replace swaps every occurrence, so a definition naming the original UUID twice gets
      // both occurrences changed to the clone's UUID.
      definition = definition.replace(originalUuid, newUuid);
      attributes.put("definition", definition);

      try {
        // Only the attributes column is written, and UNIQUE_NONE skips the name check because the
        // clone's name was already checked during cloning.
        extendedContentService.updateFields(result, new Integer[] { ContentConstants.COLUMN_ATTRIBUTES }, ContentConstants.UNIQUE_NONE);
      } catch (PrivilegeException | InvalidContentException | InsufficientNameUniquenessException | InvalidUserException
          | IllegalRecursionException | DuplicateUuidException e) {
        // The clone has already been persisted at this point, so a failure leaves it with a
        // definition that still names the original.
        throw new AppianObjectRuntimeException("Cloned query rule could not be updated and is now in an " + "inconsistent state", e);
      }
    }

    // The Long id is narrowed to int to build a Value of this handler's content type.
    return contentType.valueOf(result.getId().intValue());
  }
}
