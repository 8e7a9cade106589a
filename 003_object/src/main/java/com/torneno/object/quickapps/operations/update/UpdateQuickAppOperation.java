/*
 * Overwrites a quick app's name, description, record name and record plural name with the values
 * from the request DTO, saves it through the quick app service, and asks for the quick app to be
 * persisted. invoke records the old values on the instance first. revert writes them back and
 * saves again, and it also clears the facade list in the context.
 */
package com.torneno.object.quickapps.operations.update;

import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.type.cdt.QuickAppsDtoQuickApp;
import com.google.common.base.Preconditions;

/**
 * Updates a QuickApp's name, description and record names
 *
 */
public class UpdateQuickAppOperation implements Operation {

  private QuickAppServices services;
  private String previousDescription = null;
  private String previousName = null;
  private String previousRecordName = null;
  private String previousRecordPluralName = null;
  /**
   * Set once all four old values are read, so revert can restore values that were null.
   */
  private boolean previousCaptured = false;
  /**
   * Set before the service call, so if that call throws, revert still saves the restored values.
   */
  private boolean updated = false;

  public UpdateQuickAppOperation(QuickAppServices services) {
    this.services = services;
  }

  @Override
  public String getName() {
    return "modify existing quick app";
  }

  @Override
  public OperationContext invoke(OperationContext operationContext) throws Exception {
    QuickApp quickApp = operationContext.getQuickApp();
    Preconditions.checkState(quickApp != null, "Quickapp is required to make changes");
    QuickAppsDtoQuickApp dto = operationContext.getQuickAppDto();
    // modify the quick app
    this.previousName = quickApp.getName();
    this.previousDescription = quickApp.getDescription();
    this.previousRecordName = quickApp.getRecordName();
    this.previousRecordPluralName = quickApp.getRecordPluralName();
    this.previousCaptured = true;
    quickApp.setName(dto.getName());
    
    // update description
    quickApp.setDescription(dto.getDescription());

    // update record name 
    quickApp.setRecordName(dto.getRecordName());
    
    quickApp.setRecordPluralName(dto.getRecordPluralName());
        
    this.updated = true;
    services.getQuickAppService().update(quickApp);

    // ask to persist the app
    return
      OperationContext.builder(operationContext)
        .quickAppPersistNeeded(true)
        .quickApp(quickApp)
        .build();
  }

  @Override
  public OperationContext revert(OperationContext operationContext) throws Exception {
    // The quick app must be present even when invoke never ran, or the checkState call throws.
    QuickApp quickApp = operationContext.getQuickApp();
    Preconditions.checkState(quickApp != null, "Quickapp is required to revert changes");
    
    // Each field is restored to its old value, null included, once invoke captured them.
    if (this.previousCaptured) {
      quickApp.setDescription(this.previousDescription);
      quickApp.setName(this.previousName);
      quickApp.setRecordName(this.previousRecordName);
      quickApp.setRecordPluralName(this.previousRecordPluralName);
    }
    
    // The save is skipped when invoke never reached the update.
    if (this.updated) {
      services.getQuickAppService().update(quickApp);
    }
    
    // Unlike invoke, the returned context sets no persist flag and clears the facade list.
    return
      OperationContext.builder(operationContext)
        .quickApp(quickApp)
        .facadeList(null)
        .build();
  }
  
}
