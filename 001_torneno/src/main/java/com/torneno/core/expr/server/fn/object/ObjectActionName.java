/*
 * Enumerates object actions, each bound to the name used to call it from expressions, and resolves
 * such a name back to its constant regardless of case. Each constant's constructor registers its
 * lowercased name in a map held by the nested ActionNameData class. getActionNameByExpressionName
 * lowercases its input and looks it up, throwing AppianObjectRuntimeException when nothing
 * matches. getDescription and getName only append a fixed suffix to the action name.
 */
package com.torneno.core.expr.server.fn.object;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

public enum ObjectActionName {

  ADD_CONTENTS_TO_APP("addContentsToApplication"),
  ADD_TO_APP("addToApplication"),
  ADD_TO_CONTAINER("addToContainer"),
  CLONE("clone"),
  CREATE("create"),
  CREATE_APPLICATION_ACTION("createApplicationAction"),
  DATATYPE_IMPACT_ANALYSIS("dtImpactAnalysis"),
  DELETE("delete"),
  DEPENDENTS("dependents"),
  GET_EQUIVALENT_ROLE_MAP_SETS("getEquivalentRoleMapSets"),
  GET_ROLE_MAP("getRoleMap"),
  GET_TEST_DATA("getTestData"),
  IMPORT_XSD("importXsd"),
  MISSING_DEPENDENCIES("missingDependencies"),
  POST_TO_FEED("postToFeed"),
  PRECEDENTS("precedents"),
  READ_BY_UUID("readByUuid"),
  REMOVE_FROM_APP("removeFromApplication"),
  SAVE_TEST_DATA("saveTestData"),
  SET_APPLICATION_ACTIONS("setApplicationActions"),
  SET_ASSOCIATED_APPLICATIONS("setAssociatedApplications"),
  SET_ROLE_MAP("setRoleMap"),
  @Deprecated
  SET_SECURITY("setSecurity"),
  UPDATE("update"),
  UPDATE_APPLICATION_ACTION("updateApplicationAction"),
  UPDATE_DATATYPE_REFS("updateDatatypeRefs");

  private String actionName;

  ObjectActionName(String actionName){
    this.actionName = actionName;
    // An enum constructor cannot touch the enum's own static fields, so the map lives in a nested
    // class whose static state is initialised on first access, before the first constant
    // registers.
    ActionNameData.setActionNameByExpressionName(actionName, this);
  }

  public String getActionName(){ return actionName;}

  public String getDescription() { return getActionName() + " description"; }

  public String getName(){ return getActionName() + " name"; }

  public static ObjectActionName getActionNameByExpressionName(String expressionName){
    // Both "ReadByUuid" and "readbyuuid" resolve to READ_BY_UUID, and a null name fails here with
    // a NullPointerException.
    Preconditions.checkNotNull(expressionName, "parameterName is null");
    ObjectActionName actionName = ActionNameData.getActionNameByExpressionName(expressionName);
    if(actionName == null) {
      throw new AppianObjectRuntimeException("Invalid actionName: " + expressionName);
    } else{
      return actionName;
    }
  }

  private static class ActionNameData {
    private static Map<String, ObjectActionName> mapExpressionNameToActionName = new HashMap<String, ObjectActionName>();


    static void setActionNameByExpressionName(String parameterName, ObjectActionName expressionName){
      // Two names that differ only in case would share one key, and the later constant would
      // replace the earlier.
      mapExpressionNameToActionName.put(parameterName.toLowerCase(), expressionName);
    }

    static ObjectActionName getActionNameByExpressionName(String expressionName) {
      return mapExpressionNameToActionName.get(expressionName.toLowerCase());
    }
  }
}
