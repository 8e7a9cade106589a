/*
 * Replaces the context's template values with a map built by ReplacementStringGenerator from the
 * current values and a CDT view of the context. It then adds the title, status and priority field
 * names taken from the first three field facades. The incoming map is kept so revert can put it
 * back.
 */
package com.torneno.object.quickapps.operations.shared;

import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.ReplacementStringGenerator;
import com.torneno.object.quickapps.TemplateKeys;
import com.torneno.object.quickapps.backend.QuickAppFieldFacade;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;

import java.util.List;
import java.util.Map;

public class SetupReplacementMapOperation implements Operation
{
  /**
   * Set by invoke; if revert runs first, the template values become null.
   */
  private Map<String, String> previousMap = null;
  private final QuickAppServices services;

  public SetupReplacementMapOperation(QuickAppServices inServices)
  {
    services = inServices;
  }

  @Override
  public String getName()
  {
    return "setup replacement map";
  }

  @Override
  public OperationContext invoke(OperationContext inContext) throws Exception
  {
    ReplacementStringGenerator replacementStringGenerator = new ReplacementStringGenerator(
      services.getLocale(), services.getUiContainerUniqueUrlStubGenerator());
    // The CDT facade is built from the same context before any values change, so name generation
    // sees the incoming state.
    Map<String, String> newMap = replacementStringGenerator.createAndReserveNames(CdtContextFacade.build(inContext),
      inContext.getTemplateValues());
    List<QuickAppFieldFacade> facadeList = inContext.getFacadeList();

    // Save previous map
    previousMap = inContext.getTemplateValues();

    return OperationContext.builder(inContext)
      .templateValues(newMap)
      .templateValue(TemplateKeys.GenericKey.TITLE_FIELD_NAME, facadeList.get(0).getSanitizedFieldName())
      .templateValue(TemplateKeys.GenericKey.TITLE_DISPLAY_NAME, facadeList.get(0).getDisplayName())
      .templateValue(TemplateKeys.GenericKey.STATUS_FIELD_NAME, facadeList.get(1).getSanitizedFieldName())
      .templateValue(TemplateKeys.GenericKey.PRIORITY_FIELD_NAME, facadeList.get(2).getSanitizedFieldName())
      .build();
  }

  @Override
  public OperationContext revert(OperationContext inContext) throws Exception
  {
    return OperationContext.builder(inContext).templateValues(null).templateValues(previousMap).build();
  }
}
