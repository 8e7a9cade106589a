/*
 * Runs the clone action by finding a CloneHandler for the object type named in the action
 * parameters and handing the clone to it. The handler map is immutable and is built once in get.
 * Query rules and rules map to ContentCreateHandler instances that share one static
 * ContentCreateHelper. Each type id declared by each ObjectCloneSupport adds an
 * ObjectCloneSupportHandler. handle reads the type, value and id as required parameters and
 * returns a success dictionary holding the clone's value. An AppianObjectActionException becomes a
 * localized error dictionary, while a type with no handler throws a runtime exception.
 */
package com.torneno.object.action.create;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectActionName;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.action.ActionHandlerWithName;
import com.torneno.object.action.ActionHelper;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.rules.query.QueryRule;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.rules.FreeformRule;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * ActionHandler for the OOTB action for cloning appian objects.  Clone supported by various implementation
 * of {@link CloneHandler}.
 */
public final class CloneActionHandler implements ActionHandlerWithName {

  private static final String VALUE = "value";
  private static final String ID = "id";
  @VisibleForTesting
  protected static final String ACTION_HANDLER_NOT_FOUND = "The object could not be cloned because there is no handler configured for type: %s";
  /**
   * ContentCreateHelper has no fields, so one static instance is shared by the built-in content
   * handlers of every CloneActionHandler.
   */
  private static final ContentCreateHelper contentCreateHelper = new ContentCreateHelper();
  @VisibleForTesting
  protected final Map<Type<?>, CloneHandler> cloneHandlers;

  /**
   * Private so that instances only come from get, which guarantees the map holds the built-in
   * entries plus the supplied ones.
   */
  private CloneActionHandler(Map<Type<?>, CloneHandler> cloneHandlers) {
    this.cloneHandlers = cloneHandlers;
  }

  @VisibleForTesting
  protected CloneHandler getHandler(Type<?> type) {
    CloneHandler handler = cloneHandlers.get(type);
    if (handler == null) {
      // An unmapped type is a configuration error rather than a user error, so it throws instead
      // of returning an error dictionary.
      throw new AppianObjectRuntimeException(String.format(ACTION_HANDLER_NOT_FOUND, type));
    }
    return handler;
  }

  @Override
  public ObjectActionName getActionName() {
    return ObjectActionName.CLONE;
  }

  @Override
  public Value<?> handle(AppianObjectSelection selection, ActionHelper actionHelper, SelectContext selectContext) {
    // The type parameter must hold a Type object; the cast fails for any other payload.
    Type<?> type = (Type<?>) actionHelper.getRequiredValue(ObjectPropertyName.TYPE.getParameterName()).getValue();
    Value value = actionHelper.getRequiredValue(VALUE);
    Value id = actionHelper.getRequiredValue(ID);

    CloneHandler cloneHandler = getHandler(type);

    try {
      final Value<?> result = cloneHandler.clone(value, id, selectContext);
      return ReturnDictionary.returnSuccess(result);
    } catch (AppianObjectActionException e) {
      ServiceContext serviceContext = selectContext.getServiceContext();
      Locale locale = serviceContext.getLocale();
      // The action exception carries an error code that is rendered in the caller's locale, and
      // that text becomes the error dictionary's message.
      String localizedErrorMessage = e.getLocalizedMessage(locale);
      return ReturnDictionary.returnError(localizedErrorMessage);
    }
  }

  /**
   * Returns the {@link CloneActionHandler} built from the given list of ObjectCloneSupports
   */
  public static CloneActionHandler get(List<ObjectCloneSupport<?>> objectCloneSupports) {
    // Initial set of cloneHandlers
    ImmutableMap.Builder<Type<?>, CloneHandler> objectCloneSupportMapBuilder = ImmutableMap.<Type<?>, CloneHandler>builder()
        .put(Type.QUERY_RULE, new ContentCreateHandler(contentCreateHelper, QueryRule.class, Type.QUERY_RULE))
        .put(Type.RULE, new ContentCreateHandler(contentCreateHelper, FreeformRule.class, Type.CONTENT_RULE));

    // Additional clone handlers
    for (ObjectCloneSupport<?> objectCloneSupport : objectCloneSupports) {
      // Every type id of a support is registered, so one support can serve several types, all
      // mapped to handler instances wrapping the same support object.
      for (Long typeId : objectCloneSupport.getTypeIds()) {
        objectCloneSupportMapBuilder.put(Type.getType(typeId), new ObjectCloneSupportHandler<>(objectCloneSupport));
      }
    }

    // Guava's ImmutableMap.Builder rejects duplicate keys at build time, so a support that
    // declares the query rule or rule type, or two supports sharing a type id, makes this call
    // throw IllegalArgumentException.
    return new CloneActionHandler(objectCloneSupportMapBuilder.build());
  }

}
