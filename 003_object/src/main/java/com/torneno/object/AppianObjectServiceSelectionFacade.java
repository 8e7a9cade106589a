package com.torneno.object;

import com.torneno.core.expr.portable.Value;
import com.torneno.object.selector.Select;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Facade to simplify use of the {@link AppianObjectService.AppianObjectServiceImpl}. This class can be
 * used inside of custom functions to gain better control of the object selection process without
 * the overhead of an expression evaluation.
 */
public class AppianObjectServiceSelectionFacade {

  private final AppianObjectService appianObjectService;

  /**
   * Construct a new {@link AppianObjectServiceSelectionFacade} instance.
   *
   * @param appianObjectService - the {@link AppianObjectService.AppianObjectServiceImpl} instance to
   *          facade.
   */
  public AppianObjectServiceSelectionFacade(AppianObjectService appianObjectService) {
    this.appianObjectService = appianObjectService;
  }

  /**
   * Select from the given <code>selection</code> dictionary in the form:
   *
   * <pre>
   * <code>
   * a!map(
   *    ixTypes: cons({type: PROCESS_MODEL, id: 1}, {type: DOCUMENT, id: 1}),
   *    uuids: {{type: PROCESS, version: 4, uuid: &quot;1234567.890&quot;}},
   *    content: ri!contentAncestry,
   *    processModelFolders: ri!processModelFolders
   * )
   * </code>
   * </pre>
   *
   * No values will be selected if the selector is NULL or contains no values.
   *
   * @param selection - dictionary representing the selected objects to retrieve
   * @return an {@link AppianObjectSelection} to facade the retrieval
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public AppianObjectSelection select(Value selection) {
    // A null Value, or one holding null, becomes an empty Select array and Select.getSelector is
    // not called.
    List<Select> selectList = (selection == null || selection.isNull() ? Lists.newArrayList() : Select.getSelector(selection));
    return appianObjectService.select(selectList.toArray(new Select[selectList.size()]));
  }
}
