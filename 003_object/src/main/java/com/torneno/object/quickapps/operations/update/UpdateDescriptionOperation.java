/*
 * Replaces a quick app's description with the one from the request DTO, on both the quick app and
 * its application, and asks for both to be persisted. invoke saves the old description and the
 * incoming persist flags on the instance. revert puts the quick app's old description back on both
 * objects and restores the flags exactly as they were.
 */
package com.torneno.object.quickapps.operations.update;

import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.suiteapi.applications.Application;
import com.torneno.type.cdt.QuickAppsDtoQuickApp;
import com.google.common.base.Preconditions;

public final class UpdateDescriptionOperation implements Operation {

  /**
   * The quick app's description before invoke; revert copies it onto the application too, even if
   * the application's own description was different.
   */
  private String previousDescription = null;
  /**
   * Lets revert tell a null previous description apart from an invoke that never ran.
   */
  private boolean descriptionSaved = false;
  private boolean wasQuickAppFlaggedForPersist = false;
  private boolean wasApplicationFlaggedForPersist = false;
  
  @Override
  public String getName() {
    return "update quickapp description";
  }

  @Override
  public OperationContext invoke(OperationContext operationContext) throws Exception {
    // verify that we have quick app and app
    QuickAppsDtoQuickApp dto = operationContext.getQuickAppDto();
    
    QuickApp quickApp = operationContext.getQuickApp();
    Preconditions.checkState(quickApp != null, "Quickapp is required to update a description");
    Application application = operationContext.getApplication();
    Preconditions.checkState(application != null, "Quick app DTO is required to update a description");

    // store old stuff in local variables in case we need to revert
    this.previousDescription = quickApp.getDescription();
    this.descriptionSaved = true;
    // The flags are captured so revert returns them as they were, not forced to false, since an
    // earlier operation may already have asked for a persist.
    this.wasApplicationFlaggedForPersist = operationContext.isApplicationPersistNeeded();
    this.wasQuickAppFlaggedForPersist = operationContext.isQuickAppPersistNeeded();

    String newDescription = dto.getDescription();
    quickApp.setDescription(newDescription);
    application.setDescription(newDescription);

    // we want action to persist the app
    return
      OperationContext.builder(operationContext)
        .quickApp(quickApp)
        .quickAppPersistNeeded(true)
        .application(application)
        .applicationPersistNeeded(true)
        .build();
  }

  @Override
  public OperationContext revert(OperationContext operationContext) throws Exception {
    QuickApp quickApp = operationContext.getQuickApp();
    Preconditions.checkState(quickApp != null, "A quickapp is required to revert description changes");
    Application application = operationContext.getApplication();
    Preconditions.checkState(application != null, "An application is required to revert description changes");

    // Without a saved description, only the persist flags are restored and the descriptions are
    // left as they are.
    if (this.descriptionSaved) {
      // reset description
      application.setDescription(this.previousDescription);
      quickApp.setDescription(this.previousDescription);
      this.previousDescription = null;
      this.descriptionSaved = false;
    }
    
    // restore the persist flags as they were before invoke
    return
      OperationContext.builder(operationContext)
        .quickApp(quickApp)
        .quickAppPersistNeeded(this.wasQuickAppFlaggedForPersist)
        .application(application)
        .applicationPersistNeeded(this.wasApplicationFlaggedForPersist)
        .build();
  }
  
}
