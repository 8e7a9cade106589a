package com.torneno.object;

import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.LocalIdMap;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.paging.PagingInfo;

/**
 * A set of objects chosen by selectors, read back as dictionaries with only the requested
 * properties.
 */
public interface AppianObjectSelection {
  /**
   * Result codes: 0 is success, positive values are specific failures, and -1 is an unexpected
   * exception.
   */
  int UNEXPECTED_EXCEPTION_ERROR_CODE = -1,
     SUCCESS_CODE = 0,
     PRIVILEGE_EXCEPTION_ERROR_CODE = 1,
     NOT_FOUND_EXCEPTION_ERROR_CODE = 2,
     FOLDER_NOT_EMPTY_ERROR_CODE = 3,
     GROUP_REFERENCES_GROUP_TYPE_ERROR_CODE = 4;

  /**
   * Returns result object containing a list of dictionaries
   *
   * @param paging
   *          the sort and paging options for the data list
   * @param properties
   *          properties to be returned for each item in the list
   * @return list of AppianObjects
   */
  ResultPage getDictionaries(PagingInfo paging, ObjectPropertyName... properties);

  /**
   * Returns result object containing a list of dictionaries and the selected references
   *
   * @param paging
   *          the sort and paging options for the data list
   * @param properties
   *          properties to be returned for each item in the list
   * @return AppianObjectSelectionResult containing list of dictionaries and the selected references
   */
  AppianObjectSelectionResult getSelectionResult(PagingInfo paging, ObjectPropertyName... properties);

  /**
   * Returns result object containing a list of dictionaries for all selected objects.
   *
   * @param properties
   *          properties to be returned for each item in the list
   * @return AppianObjectSelectionResult containing list of dictionaries and the selected references
   */
  AppianObjectSelectionResult getAll(ObjectPropertyName... properties);

  /**
   * Local id map for the objects in this selection.
   */
  LocalIdMap getLocalIdMap();
}
