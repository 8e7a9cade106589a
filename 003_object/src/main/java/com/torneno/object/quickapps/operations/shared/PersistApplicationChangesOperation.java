/*
 * Saves the application through the application service when the context flags that a save is
 * needed, then clears the flag so later steps do not save it again. invoke remembers the
 * application it saved; revert, on the same instance, saves the context's current application
 * again and sets the flag back to true.
 */
package com.torneno.object.quickapps.operations.shared;

import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.suiteapi.applications.Application;
import com.google.common.base.Preconditions;

public final class PersistApplicationChangesOperation implements Operation {
  private QuickAppServices services;
  /**
   * Set only when invoke actually saved; revert leaves storage alone while it is null.
   */
  private Application previousApplication = null;

  public PersistApplicationChangesOperation(final QuickAppServices services) {
    this.services = services;
  }

  @Override
  public String getName() {
    return "store application";
  }

  @Override
  public OperationContext invoke(final OperationContext operationContext) throws Exception {
    Application application = operationContext.getApplication();
    Preconditions.checkState(application != null, "An application is required");

    if (operationContext.isApplicationPersistNeeded()) {
      previousApplication = application;
      services.getApplicationService().save(application);
    }

    return OperationContext.builder(operationContext).application(application).applicationPersistNeeded(false).build();
  }

  @Override
  public OperationContext revert(final OperationContext operationContext) throws Exception {
    Application application = operationContext.getApplication();
    Preconditions.checkState(application != null, "An application is required");

    // The flag starts cleared and is raised only when revert saves the application.
    OperationContext.Builder builder = OperationContext.builder(operationContext).applicationPersistNeeded(false);

    if (previousApplication != null) {
      services.getApplicationService().save(application);
      builder = builder.applicationPersistNeeded(true);
    }

    return builder.build();
  }
}
