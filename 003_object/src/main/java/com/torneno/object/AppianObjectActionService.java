/*
 * Dispatches an object action, given as a record with a name entry, to an ActionHandler and runs
 * it against the objects picked by a selection value. performAction first asks an
 * ObjectActionProvider, found through a SelectContext built on the script context, for the
 * handler. If the provider has none, it falls back to a static table filled once at class load.
 * The same SelectContext drives the AppianObjectService that turns the selectors into an
 * AppianObjectSelection, which is passed to the handler with an ActionHelper. When performance
 * logging is on, each call writes one timing row keyed by its outcome and action name.
 */
package com.torneno.object;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectActionName;
import com.torneno.core.expr.tree.PerformanceLogFunction;
import com.torneno.ix.MissingReferencesFacade;
import com.torneno.object.action.ActionHandler;
import com.torneno.object.action.ActionHelper;
import com.torneno.object.action.AddToApplicationActionHandler;
import com.torneno.object.action.DatatypeImpactAnalysisActionHandler;
import com.torneno.object.action.IdWithTypeActionHandler;
import com.torneno.object.action.IdsWithTypesActionHandler;
import com.torneno.object.action.ImportXsdActionHandler;
import com.torneno.object.action.MissingReferencesActionHandler;
import com.torneno.object.action.ObjectActionProvider;
import com.torneno.object.action.PostToFeedActionHandler;
import com.torneno.object.action.RemoveFromApplicationActionHandler;
import com.torneno.object.action.SetAssociatedApplicationsActionHandler;
import com.torneno.object.action.UpdateDatatypeReferencesActionHandler;
import com.torneno.object.action.contents.AddContainerContentsToApplicationActionHandler;
import com.torneno.object.action.create.ApplicationActionCreateHandler;
import com.torneno.object.action.delete.IdsWithTypesHandlerDeleteImpl;
import com.torneno.object.action.read.UuidReadActionHandler;
import com.torneno.object.action.security.GetRoleMapsHandler;
import com.torneno.object.action.security.IdWithTypeHandlerSecurityImpl;
import com.torneno.object.action.security.SetRoleMapsHandler;
import com.torneno.object.action.update.ApplicationActionUpdateHandler;
import com.torneno.object.action.update.IdWithTypeHandlerApplicationActionsImpl;
import com.torneno.object.action.update.IdWithTypeHandlerUpdateImpl;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectContext;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AppianObjectActionService {
  private static final Logger LOG = Logger.getLogger(AppianObjectActionService.class);

  /**
   * Fallback handlers keyed by action name, read only when the provider returns no handler; being
   * static, the table is shared by every instance.
   */
  @Deprecated
  private static Map<ObjectActionName, ActionHandler> actions = new EnumMap<>(ObjectActionName.class);
  private final AppianScriptContext context;

  /**
   * Middle segment of the performance log context, chosen by whether the handler returned
   * normally.
   */
  private static final String ACTION_SUCCESS = "action/success";
  private static final String ACTION_FAILURE = "action/failure";

  static {
    // Several actions share one generic wrapper for ids with types or id with type, and the inner
    // implementation passed to it decides the work.
    actions.put(ObjectActionName.ADD_CONTENTS_TO_APP, new AddContainerContentsToApplicationActionHandler());
    actions.put(ObjectActionName.ADD_TO_APP, new AddToApplicationActionHandler());
    actions.put(ObjectActionName.CREATE_APPLICATION_ACTION, new ApplicationActionCreateHandler());
    actions.put(ObjectActionName.DATATYPE_IMPACT_ANALYSIS, new DatatypeImpactAnalysisActionHandler());
    actions.put(ObjectActionName.DELETE, new IdsWithTypesActionHandler(new IdsWithTypesHandlerDeleteImpl()));
    actions.put(ObjectActionName.GET_ROLE_MAP, new IdsWithTypesActionHandler(new GetRoleMapsHandler()));
    actions.put(ObjectActionName.IMPORT_XSD, new ImportXsdActionHandler());
    actions.put(ObjectActionName.MISSING_DEPENDENCIES, new MissingReferencesActionHandler(new MissingReferencesFacade()));
    actions.put(ObjectActionName.POST_TO_FEED, new PostToFeedActionHandler());
    actions.put(ObjectActionName.READ_BY_UUID, new UuidReadActionHandler());
    actions.put(ObjectActionName.REMOVE_FROM_APP, new RemoveFromApplicationActionHandler());
    actions.put(ObjectActionName.SET_APPLICATION_ACTIONS, new IdWithTypeActionHandler(new IdWithTypeHandlerApplicationActionsImpl()));
    actions.put(ObjectActionName.SET_ASSOCIATED_APPLICATIONS, new SetAssociatedApplicationsActionHandler());
    actions.put(ObjectActionName.SET_ROLE_MAP, new IdsWithTypesActionHandler(new SetRoleMapsHandler()));
    actions.put(ObjectActionName.SET_SECURITY, new IdWithTypeActionHandler(new IdWithTypeHandlerSecurityImpl()));
    actions.put(ObjectActionName.UPDATE, new IdWithTypeActionHandler(new IdWithTypeHandlerUpdateImpl()));
    actions.put(ObjectActionName.UPDATE_APPLICATION_ACTION, new ApplicationActionUpdateHandler());
    actions.put(ObjectActionName.UPDATE_DATATYPE_REFS, new UpdateDatatypeReferencesActionHandler());
  }

  /**
   * The context supplies the SelectContext used for lookups, and the identity and parent log
   * context used when timing is recorded.
   */
  public AppianObjectActionService(AppianScriptContext context) {
    this.context = context;
  }

  /**
   * This method will get the correct ActionHandler for the action value and call handle
   * on it. If an ActionHandler does not exist for that specific action string it will
   * throw an AppianObjectRuntimeException.
   *
   * @param selectionValue The Object to perform the action on. This can be empty/null.
   * @param actionValue    The Action that should be performed.
   * @return The value returned by the ActionHandler.
   */
  public Value performAction(Value selectionValue, Value actionValue) {
    // Set true only after handle returns, so any exception before or inside handle is logged as a
    // failure; with no catch, that exception still propagates.
    boolean success = false;

    // The logging flag is read once so the start time and the finally block agree; when logging is
    // off the clock is never read.
    boolean plog = PerformanceLogFunction.isLogEnabled();
    long before = plog ? System.nanoTime() : 0;

    // Stays "unknown" in the log row if the call fails before the name is read.
    String actionName = "unknown";

    try {
      if (LOG.isDebugEnabled()) {
        LOG.debug("performAction: " + actionValue + " on: " + selectionValue);
      }

      // The action value must wrap a Record, or the cast throws ClassCastException; only its
      // "name" entry is read here.
      Record actionRecord = (Record) actionValue.getValue();
      actionName = (String) actionRecord.get("name");
      ObjectActionName objectActionName = ObjectActionName.getActionNameByExpressionName(actionName);

      SelectContext selectContext = new SelectContext(context);

      // A missing provider is a configuration error, reported before any object is selected.
      ObjectActionProvider actionProvider = selectContext.findServiceMatch(ObjectActionProvider.class);
      if (actionProvider == null) {
        LOG.error("ActionProvider is null - make sure that it is being provided by the Spring Configuration");
        throw new IllegalStateException("ActionProvider is null");
      }
      Optional<ActionHandler> optionalAction = actionProvider.get(objectActionName);
      // A handler from the provider wins over the static table; a name found in neither gives
      // AppianObjectRuntimeException naming the action.
      ActionHandler action = optionalAction.isPresent() ? optionalAction.get() : actions.get(objectActionName);

      if (action == null) {
        throw new AppianObjectRuntimeException("This action is not currently supported: " + actionName);
      }

      // A null selection becomes an empty selector list, so select below receives zero selectors
      // rather than null.
      List<Select> select = selectionValue == null ? Lists.newArrayList() : Select.getSelector(selectionValue);

      // The service shares the SelectContext that found the provider, and the handler receives
      // that same context.
      AppianObjectService appianObjectService = new AppianObjectService.AppianObjectServiceImpl(selectContext);
      AppianObjectSelection objectSelection = appianObjectService.select(select.toArray(new Select[select.size()]));

      ActionHelper helper = ActionHelper.buildFromValue(actionName, actionValue);
      Value result = action.handle(objectSelection, helper, selectContext);
      success = true;
      return result;
    } finally {
      if (plog) {
        long after = System.nanoTime();
        // Joins the top parent's log context, the outcome segment and the action name with
        // slashes: parent P and a failed action named X give P/action/failure/X, with elapsed time
        // in nanoseconds.
        String performanceContext = context.getAppianTopParent().getPerformanceLogContext() + '/'
            + (success ? ACTION_SUCCESS : ACTION_FAILURE) + '/' + actionName;
        PerformanceLogFunction.PerformanceLogRow row = new PerformanceLogFunction.PerformanceLogRow(context.getServiceContext().getIdentity().getIdentity(), performanceContext, after - before);
        PerformanceLogFunction.log(row);
      }

    }
  }
}
