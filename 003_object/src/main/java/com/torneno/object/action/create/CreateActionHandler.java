/*
 * Creates a design object from a type id and a value passed to the create action, and returns a
 * success or error dictionary. handle reads the parameters and runs createObject under the
 * object-creation audit location. handleSave first asks the ObjectSaveSupport provider for the
 * type and falls back to the CreateHandler map, so a type known to both always goes to the
 * support. After a save that yields an identifier, a system administrator running the action is
 * removed from the new object's role map. Checked action failures become error dictionaries, while
 * other exceptions leave handle as runtime exceptions.
 */
package com.torneno.object.action.create;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectActionName;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.action.ActionHandlerWithName;
import com.torneno.object.action.ActionHelper;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.object.action.security.ConsolidatedSecurityService;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.record.domain.RecordType;
import com.torneno.rules.query.QueryRule;
import com.torneno.security.changelog.AuditLogLocationService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.DataType;
import com.torneno.type.cdt.DatatypeXsdSchema;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

public class CreateActionHandler implements ActionHandlerWithName {

  /**
   * Consulted first for each type id; a present ObjectSaveSupport bypasses createHandlers
   * entirely.
   */
  private final ObjectSaveSupportProvider provider;
  private final ConsolidatedSecurityService consolidatedSecurityService;
  private final LegacyServiceProvider legacyServiceProvider;
  private final ServiceContextProvider serviceContextProvider;

  /**
   * Fallback handlers keyed by type id, used only when the provider has nothing for the type.
   */
  private final Map<Long,CreateHandler> createHandlers;

  /**
   * Name of the required action parameter that carries the object's data.
   */
  private static final String VALUE = "value";

  /**
   * Formatted with the numeric type id, so an unmapped type 42 yields a message ending "for type:
   * 42".
   */
  @VisibleForTesting
  protected static final String ACTION_HANDLER_NOT_FOUND = "The object could not be created because there is no handler configured for type: %s";

  public CreateActionHandler(ObjectSaveSupportProvider provider,
                             ConsolidatedSecurityService consolidatedSecurityService,
                             LegacyServiceProvider legacyServiceProvider,
                             ServiceContextProvider serviceContextProvider) {
    // DEFAULT_CREATE_HANDLERS is built once during class initialisation, so every instance made
    // this way shares the same handler objects.
    this(provider, consolidatedSecurityService, legacyServiceProvider, serviceContextProvider, DEFAULT_CREATE_HANDLERS);
  }

  // Package-private constructor allowing a custom handler map
  CreateActionHandler(ObjectSaveSupportProvider provider,
                      ConsolidatedSecurityService consolidatedSecurityService,
                      LegacyServiceProvider legacyServiceProvider,
                      ServiceContextProvider serviceContextProvider,
                      Map<Long,CreateHandler> createHandlers) {
    this.provider = provider;
    this.consolidatedSecurityService = consolidatedSecurityService;
    this.legacyServiceProvider = legacyServiceProvider;
    this.serviceContextProvider = serviceContextProvider;
    this.createHandlers = createHandlers;
  }

  /**
   * Must stay above DEFAULT_CREATE_HANDLERS because static fields initialise in textual order;
   * placed below the map, the content-based handlers would be built with null. One helper instance
   * is shared by all of them.
   */
  private static final ContentCreateHelper contentCreateHelper = new ContentCreateHelper();
  /**
   * ImmutableMap.builder rejects duplicate keys when build runs, so two entries resolving to the
   * same type id would fail class initialisation. Some keys are constants, others are the type id
   * registered for a qualified name.
   */
  @VisibleForTesting
  protected static final Map<Long,CreateHandler> DEFAULT_CREATE_HANDLERS = ImmutableMap.<Long,CreateHandler>builder()
      .put(AppianTypeLong.APPLICATION, new ApplicationCreateHandler())
      .put(AppianTypeLong.CONTENT_DOCUMENT, new DocumentCreateHandler(contentCreateHelper))
      .put(AppianTypeLong.CONTENT_RULE, new RuleCreateHandler(contentCreateHelper))
      .put(AppianTypeLong.FOLDER, new DocumentFolderCreateHandler(contentCreateHelper))
      .put(AppianTypeLong.DATA_STORE, new DataStoreCreateHandler())
      .put(Type.getType(DataType.QNAME).getTypeId(), new DatatypeCreateHandler())
      .put(Type.getType(DatatypeXsdSchema.QNAME).getTypeId(), new DatatypeFromXsdSchemaCreateHandler())
      .put(AppianTypeLong.GROUP_TYPE, new GroupTypeCreateHandler())
      .put(AppianTypeLong.KNOWLEDGE_CENTER, new KnowledgeCenterCreateHandler(contentCreateHelper))
      .put(AppianTypeLong.PROCESS_MODEL, new ProcessModelCreateHandler())
      .put(AppianTypeLong.PROCESS_MODEL_FOLDER, new ProcessModelFolderCreateHandler())
      .put(Type.getType(RecordType.QNAME).getTypeId(), new RecordTypeCreateHandler())
      .put(AppianTypeLong.QUERY_RULE, new ContentCreateHandler(contentCreateHelper, QueryRule.class, Type.QUERY_RULE))
      .put(AppianTypeLong.RULE_FOLDER, new RulesFolderCreateHandler(contentCreateHelper))
      .build();

  @Override
  public ObjectActionName getActionName() {
    return ObjectActionName.CREATE;
  }

  @Override
  public Value<?> handle(AppianObjectSelection selection, ActionHelper actionHelper, SelectContext selectContext) {

    // The type parameter holds a Type object, and its id selects the save path.
    Type type = (Type) actionHelper.getRequiredValue(ObjectPropertyName.TYPE.getParameterName()).getValue();
    Value value = actionHelper.getRequiredValue(VALUE);

    try {
      ObjectSaveResult objectSaveResult = (ObjectSaveResult) AuditLogLocationService.callWithLocation(
          AuditLogLocationService.Location.OBJECT_CREATION,
          () -> createObject(type.getTypeId(),value, selectContext));

      Value<?> valueResult = objectSaveResult.getResultValue();
      return ReturnDictionary.returnSuccess(valueResult);
    } catch (AppianObjectActionException e) {
      return ReturnDictionary.returnError(serviceContextProvider.get(), e);
    } catch (Exception e) {
      // Throwables.propagate rethrows runtime exceptions unchanged and wraps checked ones, so the
      // missing-handler and role map failures reach the caller as exceptions.
      throw Throwables.propagate(e);
    }
  }

  private ObjectSaveResult createObject(Long typeId, Value<?> value, SelectContext selectContext) throws AppianObjectActionException
  {
    ObjectSaveResult objectSaveResult = handleSave(typeId, value, selectContext);

    TypedValue identifier = objectSaveResult.getIdentifier();
    // Objects saved without an identifier skip the role map step, since there is nothing to
    // update.
    if (objectSaveResult.getIdentifier() != null && shouldRemoveUserFromRoleMap())
    {
      removeUserFromRoleMap(identifier);
    }

    return objectSaveResult;
  }

  private ObjectSaveResult handleSave(Long typeId, Value<?> value, SelectContext selectContext) throws AppianObjectActionException {
    ObjectSaveResult result;

    Optional<ObjectSaveSupport> optionalSupport = provider.get(typeId);
    // The support path converts the value to a TypedValue and lets the support build its own
    // object before saving it.
    if (optionalSupport.isPresent()) {
      ObjectSaveSupport support = optionalSupport.get();
      TypedValue tv = API.valueToTypedValue(value);
      Object dto = support.objectFromTv(tv);
      result  = support.save(dto);
    } else {
      CreateHandler createHandler = getHandler(typeId);
      result = createHandler.create(value, selectContext);
    }

    return result;
  }

  /**
   *
   * @param typeId ID of the current type
   * @return A CreateHandler for the given Type ID, The result will not be null,
   *      however if the action does not support it an exception is thrown
   */
  private CreateHandler getHandler(Long typeId) {
    CreateHandler handler = createHandlers.get(typeId);
    // A null lookup means neither the provider nor the map knows this type; the runtime exception
    // thrown here is not caught as an action failure in handle.
    if (handler == null) {
      throw new AppianObjectRuntimeException(String.format(
          ACTION_HANDLER_NOT_FOUND, typeId));

    }
    return handler;
  }

  private boolean shouldRemoveUserFromRoleMap(){
    // only a system administrator executing the action is removed from the role map of the new object
    return legacyServiceProvider.getExtendedUserProfileService().isSystemAdministrator();
  }

  private void removeUserFromRoleMap(TypedValue identifier){
    try {

      // The acting user is identified by the current service context's name and passed as a
      // one-element list.
      consolidatedSecurityService.removeUsersFromRoleMap(identifier, ImmutableList.of(serviceContextProvider.get().getName()));
    } catch (AppianObjectActionException e){
      // Turned into an unchecked exception, so this failure aborts handle instead of returning an
      // error dictionary.
      throw new IllegalStateException("Invalid state - System Administrator should be able to set rolemap", e);
    }
  }
}
