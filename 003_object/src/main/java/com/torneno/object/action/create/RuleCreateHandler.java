/*
 * Saves expression rules and clones them as content. create accepts either a RuleDefinition value
 * or a dictionary cast to one. A definition without an id becomes a new FreeformRule. With an id,
 * the current version is loaded by UUID, its role map is captured, and the rule is moved if its
 * parent changed. The definition's fields are then written onto the rule, which the shared helper
 * stores as a new rule or a new version. clone copies the current version of a rule given by id,
 * clears its identity, applies a new name, description and parent, and creates it with the
 * source's aggregate role map.
 */
package com.torneno.object.action.create;

import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.IllegalRecursionException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.RuleDefinition;
import com.torneno.type.cdt.RuleInput;

import java.util.List;

public class RuleCreateHandler implements CreateHandler, CloneHandler {

  /**
   * This helper performs the name check and the content creation for both create and clone.
   */
  private final ContentCreateHelper contentCreateHelper;

  public RuleCreateHandler(ContentCreateHelper contentCreateHelper) {
    this.contentCreateHelper = contentCreateHelper;
  }

  @Override
  public ObjectSaveResult create(Value<?> value, SelectContext selectContext) throws AppianObjectActionException {
    ContentService contentService = selectContext.findServiceMatch(ContentService.class);
    RuleDefinition ruleDefinition;

    Type ruleDefinitionType = Type.getType(RuleDefinition.QNAME);
    Type valueType = value.getType();
    if (ruleDefinitionType.equals(valueType)) {
      ruleDefinition = new RuleDefinition(API.valueToTypedValue(value), selectContext.findServiceMatch(TypeService.class));
    } else if (Type.DICTIONARY.equals(valueType)) {
      ruleDefinition = castFromDictionary(value, ruleDefinitionType, selectContext);
    } else {
      throw new IllegalArgumentException("Invalid value passed to Rule Create Handler");
    }

    // A null id marks a new rule. Otherwise the UUID locates the existing rule.
    boolean isNewRule = ruleDefinition.getId() == null;
    Long newParentId = ruleDefinition.getParentId();
    ContentRoleMap existingRoleMap = null;

    FreeformRule rule;
    if( !isNewRule) {
      try {
        rule = (FreeformRule) contentService.getVersion(ruleDefinition.getUuid(), ContentConstants.VERSION_CURRENT);
        Long currentRuleId = rule.getId();
        // The role map is read before any change and later passed to assertNameAndCreateVersion.
        existingRoleMap = contentService.getRoleMap(currentRuleId, false);
        // The rule is moved only when the stored parent differs from the requested one.
        if (!rule.getParent().equals(newParentId)) {
          contentService.move(currentRuleId, newParentId);
        }
      } catch (PrivilegeException e) {
        throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_FOLDER_MODIFY_PERMISSION_DENIED, e);
      } catch (InvalidContentException e) {
        throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_FOLDER_NOT_FOUND, e);
      } catch (InvalidVersionException e) {
        throw new AppianObjectRuntimeException("An invalid version of a content object was requested by a clone operation.", e);
      } catch (IllegalRecursionException e) {
        // A move that would make the rule its own descendant fails here as an unchecked runtime
        // exception.
        throw new AppianObjectRuntimeException("A rule cannot be its own child, store the rule in a different folder", e);
      }
    } else {
      rule = new FreeformRule();
    }

    rule.setSecurity(143); // security flags for the rule content
    // These setters overwrite the loaded rule's values, so the saved version carries the input's
    // name, description, expression and parent.
    rule.setUuid(ruleDefinition.getUuid());
    rule.setName(ruleDefinition.getName());
    rule.setDescription(ruleDefinition.getDescription());
    rule.setDefinition(ruleDefinition.getExpression());
    rule.setParent(newParentId);
    String preferredEditor = ruleDefinition.getPreferredEditor();
    // An empty editor string is stored as null.
    rule.getAttributes().put("preferredEditor", preferredEditor.isEmpty() ? null : preferredEditor);

    List<RuleInput> inputs = ruleDefinition.getInputs();
    // When inputs are null, the params are left as loaded for an existing rule, or unset for a new
    // one.
    if (inputs != null) {
      rule.setParams(copyRuleInputs(inputs));
    }

    if (isNewRule) {
      // A new rule is created with no role map.
      return contentCreateHelper.assertNameAndCreate(rule, null, contentService, Type.RULE);
    } else {
      return contentCreateHelper.assertNameAndCreateVersion(rule, existingRoleMap, contentService, Type.RULE);
    }
  }

  @Override
  public Value<?> clone(Value<?> value, Value<?> id, SelectContext selectContext) throws AppianObjectActionException {
    Dictionary valueDict = (Dictionary) value.getValue();

    String name = (String) valueDict.getValue(ObjectPropertyName.NAME.getParameterName()).getValue();
    String description = (String) valueDict.getValue(ObjectPropertyName.DESCRIPTION.getParameterName()).getValue();
    Integer parent = (Integer) valueDict.getValue(ObjectPropertyName.PARENT.getParameterName()).getValue();
    // The id must hold an Integer, and it is widened to long for the lookups.
    Integer idInteger = (Integer) id.getValue();
    ContentService contentService = selectContext.findServiceMatch(ContentService.class);

    Content result = null;
    ContentRoleMap roleMap = null;
    try {
      result = contentService.getVersion(Long.valueOf(idInteger.longValue()), ContentConstants.VERSION_CURRENT);
      roleMap = contentService.getRoleMap(idInteger.longValue(), ContentConstants.RM_AGGREGATE);
    } catch (InvalidContentException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_OBJECT_TO_DUPLICATE_NOT_AVAILABLE, e);
    } catch (PrivilegeException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_OBJECT_TO_DUPLICATE_NOT_AVAILABLE, e);
    } catch (InvalidVersionException e) {
      throw new AppianObjectRuntimeException("An invalid version of a content object was requested by a clone operation.", e);
    }

    // Clearing the UUID, id and timestamps makes the copy a new content object instead of another
    // version of the source.
    result.setUuid(null);
    result.setId(null);
    result.setCreatedTimestamp(null);
    result.setUpdatedTimestamp(null);
    result.setSecurity(143); // security flags for the rule content
    result.setName(name);
    result.setDescription(description);
    result.setParent(parent == null ? null : parent.longValue());

    // Only the result value of the save is returned.
    return contentCreateHelper.assertNameAndCreate(result, roleMap, contentService, Type.RULE).getResultValue();
  }

  private RuleDefinition castFromDictionary(Value<?> value, Type ruleDefinitionType, SelectContext sc) {
    Dictionary dictionary = (Dictionary) value.getValue();
    // The dictionary is cast to the RuleDefinition type. When a "parent" key is present, it is
    // then read directly, cast to INTEGER, widened to long and set as the parent id.
    Value<?> castValue = ruleDefinitionType.cast(value, null);
    RuleDefinition ruleDefinition = new RuleDefinition(API.valueToTypedValue(castValue), sc.findServiceMatch(TypeService.class));

    if (dictionary.containsKey("parent")) {
      Long parentId = Type.INTEGER.cast(dictionary.getValue("parent"), null).longValue();
      ruleDefinition.setParentId(parentId);
    }
    return ruleDefinition;
  }

  private NamedTypedValue[] copyRuleInputs(List<RuleInput> inputs) {
    Object[] arrayInputs = inputs.toArray();
    NamedTypedValue[] ntvs = new NamedTypedValue[arrayInputs.length];
    // Only each input's name and type id are copied into the NamedTypedValue array.
    for (int i = 0; i < arrayInputs.length; i++) {
      ntvs[i] = new NamedTypedValue(
          ((RuleInput) arrayInputs[i]).getName(),
          ((RuleInput) arrayInputs[i]).getTypeId());
    }
    return ntvs;
  }
}
