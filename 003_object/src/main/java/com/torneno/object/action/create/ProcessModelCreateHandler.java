/*
 * Builds and publishes a minimal process model from a dictionary holding a name, a description, a
 * parent folder id, optional process variables and an optional start form expression. create
 * extracts these inputs and passes them to the static createProcessModel. That method assembles a
 * model with one start node connected to one end node, the optional variables as parameters, and a
 * start form configured for the caller's locale. The design service then creates and publishes the
 * model. The start and end nodes and the default priority are fetched once into static volatile
 * fields behind double-checked locking on the class, so every model built here reuses the same
 * node objects.
 */
package com.torneno.object.action.create;

import com.torneno.core.data.Dictionary;
import com.torneno.core.design.ValidationException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidFolderException;
import com.torneno.suiteapi.common.exceptions.InvalidPriorityException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.InvalidStateException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.LockException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ActivityClass;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ActivityClassSchema;
import com.torneno.suiteapi.process.Attachment;
import com.torneno.suiteapi.process.Connection;
import com.torneno.suiteapi.process.Escalation;
import com.torneno.suiteapi.process.Priority;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessNode;
import com.torneno.suiteapi.process.ProcessVariable;
import com.torneno.suiteapi.process.exceptions.InvalidActivityClassSchemaException;
import com.torneno.suiteapi.process.forms.FormConfig;
import com.torneno.suiteapi.process.forms.FormConfigMap;
import com.torneno.suiteapi.process.forms.UiExpressionForm;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang.ArrayUtils;

public class ProcessModelCreateHandler implements CreateHandler {

  /**
   * Local ids of the activity class schemas looked up for the start and end nodes.
   */
  private static final String START_AC_SCHEMA_LOCAL_ID = "core.0";
  private static final String END_AC_SCHEMA_LOCAL_ID = "core.1";
  /**
   * Keys read from each process variable dictionary and from the top-level input dictionary.
   */
  private static final String PROCESS_VARIABLE_NAME_KEY = "name";
  private static final String PROCESS_VARIABLE_TYPE_ID_KEY = "typeId";
  private static final String PROCESS_VARIABLES_KEY = "pvs";
  private static final String START_FORM_EXPRESSION_KEY = "startFormExpr";

  /**
   * The connection refers to its nodes by these GUI ids, so they must match the ids given to the
   * nodes when they are built; the connection's own id, 2, differs from both.
   */
  private static final Long START_NODE_GUI_ID = 0L;
  private static final Long END_NODE_GUI_ID = 1L;
  private static final Long START_NODE_ICON_ID = 50L;
  private static final Long END_NODE_ICON_ID = 51L;
  /**
   * Both nodes share y = 275, with the start at x = 100 and the end at x = 800, so they sit on one
   * horizontal line.
   */
  private static final Long START_NODE_X_COORDINATE = 100L;
  private static final Long START_NODE_Y_COORDINATE = 275L;
  private static final Long END_NODE_X_COORDINATE = 800L;
  private static final Long END_NODE_Y_COORDINATE = 275L;
  private static final Long CONNECTION_GUI_ID = 2L;

  /*
   * The start and end nodes are the same for all process models, so they are
   * created once and cached in static fields
   */
  private static volatile ProcessNode startNode;
  private static volatile ProcessNode endNode;
  /**
   * Caches the first non-null priority returned by the design service.
   */
  private static volatile Priority defaultPriority;

  /**
   * The first unsynchronized read skips locking once the node exists. The second read inside the
   * lock keeps concurrent callers from building it twice. The node is fully configured before the
   * volatile write, so other threads never see a half-set node.
   */
  private static ProcessNode getStartNode(ProcessDesignService processDesignService) throws AppianObjectActionException {
    if (startNode != null) {
      return startNode;
    }

    synchronized (ProcessModelCreateHandler.class) {
      if (startNode != null) {
        return startNode;
      }

      ProcessNode node;
      try {
        node = createProcessNode(START_AC_SCHEMA_LOCAL_ID, START_NODE_GUI_ID, processDesignService);
      } catch (InvalidActivityClassSchemaException e) {
        throw new AppianObjectRuntimeException("Failed to create start/end nodes", e);
      }
      node.setIcon(START_NODE_ICON_ID);
      node.setX(START_NODE_X_COORDINATE);
      node.setY(START_NODE_Y_COORDINATE);
      startNode = node;
      return startNode;
    }
  }

  private static ProcessNode getEndNode(ProcessDesignService processDesignService) throws AppianObjectActionException {
    if (endNode != null) {
      return endNode;
    }

    // All three cached getters lock on the same class monitor, so building one value blocks the
    // others.
    synchronized (ProcessModelCreateHandler.class) {
      if (endNode != null) {
        return endNode;
      }

      ProcessNode node;
      try {
        node = createProcessNode(END_AC_SCHEMA_LOCAL_ID, END_NODE_GUI_ID, processDesignService);
      } catch (InvalidActivityClassSchemaException e) {
        throw new AppianObjectRuntimeException("Failed to create start/end nodes", e);
      }
      node.setIcon(END_NODE_ICON_ID);
      node.setX(END_NODE_X_COORDINATE);
      node.setY(END_NODE_Y_COORDINATE);
      endNode = node;
      return endNode;
    }
  }

  private static Priority getDefaultPriority(ProcessDesignService processDesignService) throws InvalidUserException {
    if (defaultPriority != null) {
      return defaultPriority;
    }

    synchronized (ProcessModelCreateHandler.class) {
      if (defaultPriority != null) {
        return defaultPriority;
      }

      // If the service returns null, nothing is cached and the next call asks the service again;
      // an InvalidUserException also leaves the cache empty.
      defaultPriority = processDesignService.getDefaultPriority();
      return defaultPriority;
    }
  }

  /**
   * Public and static so a model can be assembled without saving it. The parent id is a Number so
   * create can pass an Integer, and a null uuid leaves the model's uuid unset.
   */
  public static ProcessModel createProcessModel(
      ProcessDesignService processDesignService,
      Locale locale,
      String name,
      String description,
      Optional<Dictionary[]> processVariableDictionaries,
      Optional<String> startFormExpression,
      Number parentId,
      String processModelUuid
  ) throws AppianObjectActionException {

      // verify that process model attributes are valid
      if (name == null || name.length() == 0) {
        // Only null and "" are rejected; a name of spaces passes this check.
        throw new IllegalArgumentException("name cannot be null or empty");
      }

      if (parentId == null) {
        throw new IllegalArgumentException("parentId cannot be null");
      }

      // Create a process model with the given name
      ProcessModel processModel = new ProcessModel();

      if (processModelUuid != null) {
        processModel.setUuid(processModelUuid);
      }

      // Set name
      LocaleString localizedName = new LocaleString(locale, name);
      processModel.setName(localizedName);

      // Process name matches the display name of the PM
      processModel.setProcessName(localizedName);

      // Set description
      if (description != null) {
        processModel.setDescription(new LocaleString(locale, description));
      }

      // The folder id is stored as a long whatever Number subtype was passed in.
      processModel.setFolderId(parentId.longValue());

      // Set default priority
      try {
        processModel.setPriority(getDefaultPriority(processDesignService));
      } catch (InvalidUserException e) {
        // A user the service cannot resolve when fetching the priority is reported as an
        // action-permission error.
        throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED, e);
      }

      // Create the default nodes
      ProcessNode startNode = getStartNode(processDesignService);
      ProcessNode endNode = getEndNode(processDesignService);

      // Create the connection between the start and end node
      Connection connection = new Connection();
      connection.setGuiId(CONNECTION_GUI_ID);
      connection.setStartNodeGuiId(START_NODE_GUI_ID);
      connection.setEndNodeGuiId(END_NODE_GUI_ID);

      // Add the connection to the start node
      Connection[] connections = new Connection[0];
      // Adding to an empty array yields a new one-element array holding the single start-to-end
      // connection.
      connections = (Connection[]) ArrayUtils.add(connections, connection);
      startNode.setConnections(connections);

      // Add the nodes to the process model
      processModel.setProcessNodes(new ProcessNode[] { startNode, endNode });

      // An absent Optional sets no variables, while an empty array is converted into an empty
      // variable array.
      if (processVariableDictionaries.isPresent()) {
        // Create process variables
        processModel.setVariables(convertToProcessVariables(processVariableDictionaries.get()));
      }

      // If a start form expression is provided, add the configuration
      if (startFormExpression.isPresent() && !startFormExpression.get().isEmpty()) {
        FormConfigMap formConfigMap = createConfigMapWithStartForm(locale, startFormExpression.get());
        processModel.setFormConfigMap(formConfigMap);
      }

      return processModel;
    }

  /**
   * The form configuration is registered only for the given locale. The type code 3 is paired with
   * a UI expression form, which is enabled.
   */
  private static FormConfigMap createConfigMapWithStartForm(Locale locale, String startFormExpr) {
    FormConfigMap configMap = new FormConfigMap();
    FormConfig formConfig = new FormConfig();
    formConfig.setType(3);
    UiExpressionForm uiExpr = new UiExpressionForm();
    uiExpr.setExpression(startFormExpr);
    formConfig.setUiExpressionForm(uiExpr);
    formConfig.setEnabled(true);
    configMap.put(locale, formConfig);
    return configMap;
  }

  /**
   * Every entry must be a non-null, non-empty dictionary whose typeId entry does not resolve to
   * Any Type or a list of Any Type; otherwise an IllegalArgumentException stops the whole
   * conversion. Each accepted entry becomes a parameter variable with the given name and type id.
   */
  private static ProcessVariable[] convertToProcessVariables(Dictionary[] pvDict) {
    List<ProcessVariable> processVariables = Lists.newArrayListWithCapacity(pvDict.length);
    for (Dictionary pvInfo : pvDict) {
      if (pvInfo == null) {
        throw new IllegalArgumentException("Process Variable Dictionary cannot be null.");
      }
      if (pvInfo.isNull() || pvInfo.isEmpty()) {
        throw new IllegalArgumentException("Process Variable Dictionary must contain keys/values.");
      }
      ProcessVariable pv = new ProcessVariable();

      Value typeIdValue = pvInfo.getValue(PROCESS_VARIABLE_TYPE_ID_KEY);
      // The type id is taken from the Type that Type.getType resolves for the typeId value.
      Long typeId = Type.getType(typeIdValue).getTypeId();

      if (AppianTypeLong.VARIANT.equals(typeId) || AppianTypeLong.LIST_OF_VARIANT.equals(typeId)) {
        throw new IllegalArgumentException("The process variable(s) cannot be Any Type or list of Any Type.");
      }

      pv.setName((String) pvInfo.getDevariantObject(PROCESS_VARIABLE_NAME_KEY));
      pv.setInstanceType(typeId);
      pv.setParameter(true);
      processVariables.add(pv);
    }
    // Every entry is either added or causes a throw, so the list size always equals pvDict.length
    // when this line is reached.
    return processVariables.toArray(new ProcessVariable[pvDict.length]);
  }

  @Override
  public ObjectSaveResult create(Value<?> value, SelectContext selectContext) throws AppianObjectActionException {
    // Extract all required inputs
    Dictionary valueDict = ((Dictionary) value.getValue());
    String name = (String) valueDict.getValue(ObjectPropertyName.NAME.getParameterName()).getValue();
    String description = (String) valueDict.getValue(ObjectPropertyName.DESCRIPTION.getParameterName()).getValue();
    // The parent id is read as an int, so a larger stored id would be narrowed here.
    Integer parentId = valueDict.getValue(ObjectPropertyName.PARENT_ID.getParameterName()).intValue();
    // A missing variables list yields null, which becomes an empty Optional below.
    Dictionary[] pvDict = (Dictionary[]) ((Dictionary[]) valueDict.getValue(PROCESS_VARIABLES_KEY).getValue());
    Optional<Dictionary[]> pvs = Optional.ofNullable(pvDict);
    Optional<String> startFormExpression =  Optional.ofNullable((String)valueDict.getValue(START_FORM_EXPRESSION_KEY).getValue());
    ProcessDesignService processDesignService = selectContext.findServiceMatch(ProcessDesignService.class);
    Locale locale = selectContext.getServiceContext().getLocale();
    // Models created through this handler never get a preset uuid.
    String uuid = null;

    ProcessModel processModel = createProcessModel(processDesignService, locale, name, description, pvs, startFormExpression, parentId, uuid);

    // Create and save the new process model
    try {
      // Creation must come before publishing, because publishing works on the model the service
      // returned. If publishing fails, the model created by the first call is not removed here.
      processModel = processDesignService.createProcessModel(processModel);
      processModel = processDesignService.publishProcessModel(processModel);
    } catch (PrivilegeException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_FOLDER_ACCESS_PERMISSION_DENIED, e);
    } catch (ValidationException e) {
      // Validation failures from the service are reported as a missing folder.
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_FOLDER_NOT_FOUND, e);
    } catch (InvalidFolderException | InvalidPriorityException | DuplicateUuidException | LockException | InvalidStateException | InvalidProcessModelException  e) {
      throw new AppianObjectRuntimeException("An unexpected error occurred while creating the process model", e);
    }

    // The id is read from the published model the service returned.
    return new ObjectSaveResult(AppianTypeLong.PROCESS_MODEL, processModel.getId());
  }

  private static ProcessNode createProcessNode(String acSchemaLocalId, Long guiId, ProcessDesignService processDesignService)
      throws InvalidActivityClassSchemaException {
    // Resolves the schema from its local id, then builds the node from it.
    ActivityClassSchema acSchema = processDesignService.getACSchemaByLocalId(acSchemaLocalId);
    return createProcessNode(acSchema, guiId);
  }

  /*
   * Convenience method to create process node given the activity class schema and the unique graphical id
   * of the process node
   */
  private static ProcessNode createProcessNode(ActivityClassSchema acSchema, Long guiId)
      throws InvalidActivityClassSchemaException {
    // We need an ActivityClass also
    ActivityClass activityClass = new ActivityClass(acSchema);

    // No custom parameters
    activityClass.setCustomParameters(new ActivityClassParameter[0]);

    // Unattended by default
    activityClass.setUnattended(1L);

    // Create the node
    ProcessNode node = new ProcessNode();
    node.setGuiId(guiId);
    // Set display
    node.setDisplay(new LocaleString(activityClass.getName()));
    // Set friendly name
    node.setFriendlyName(node.getDisplay());
    // Set the Activity Class
    node.setActivityClass(activityClass);
    // Initialize
    node.setAttachments(new Attachment[0]);
    // Nodes start with no connections; only the cached start node later receives one in
    // createProcessModel.
    node.setConnections(new Connection[0]);
    node.setEscalations(new Escalation[0]);
    node.setDescription(new LocaleString(""));
    return node;
  }
}
