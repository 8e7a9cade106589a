/*
 * Creates a rules folder from a dictionary that carries a name, a description and a parent. It
 * validates the name, builds a RulesFolder and sets the parent only when one is given. The helper
 * stores the folder through the ContentService, and its result becomes the identifier in the save
 * result.
 */
package com.torneno.object.action.create;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.rules.RulesFolder;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Preconditions;

public class RulesFolderCreateHandler implements CreateHandler {

  private final ContentCreateHelper contentCreateHelper;

  public RulesFolderCreateHandler(ContentCreateHelper contentCreateHelper) {
    this.contentCreateHelper = contentCreateHelper;
  }

  @Override
  public ObjectSaveResult create(Value<?> value, SelectContext selectContext) throws AppianObjectActionException {
    Dictionary valueDict = (Dictionary) value.getValue();

    String name = (String) valueDict.getValue(ObjectPropertyName.NAME.getParameterName()).getValue();
    String description = (String) valueDict.getValue(ObjectPropertyName.DESCRIPTION.getParameterName()).getValue();
    Integer parent = (Integer) valueDict.getValue(ObjectPropertyName.PARENT.getParameterName()).getValue();

    // A null or empty name throws IllegalArgumentException before any service lookup.
    Preconditions.checkArgument(name != null && name.length() > 0, "Rule folder name cannot be null or empty");

    RulesFolder folder = new RulesFolder();
    folder.setName(name);
    folder.setDescription(description);
    folder.setSecurity(143); // security flags for the folder content

    if (parent != null) {
      folder.setParent(parent.longValue());
    }

    ContentService contentService = selectContext.findServiceMatch(ContentService.class);
    // The helper creates the folder under its parent and returns the value that becomes the
    // RULE_FOLDER identifier.
    return new ObjectSaveResult(AppianTypeLong.RULE_FOLDER, contentCreateHelper.createContentUniqueForParent(contentService, folder));
  }
}
