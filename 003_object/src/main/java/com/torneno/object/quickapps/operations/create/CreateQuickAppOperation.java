/*
 * Persists the quick app held in the context and returns the stored copy with its fields attached.
 * Fields are left out of the first save. Once the service has assigned the app a database prefix,
 * each field is wrapped in a facade that derives its table and column names from that prefix.
 * revert deletes the stored app and puts back the copy taken before saving.
 */
package com.torneno.object.quickapps.operations.create;

import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.object.quickapps.backend.QuickAppField;
import com.torneno.object.quickapps.backend.QuickAppFieldFacade;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Operation that creates and persists the quick app.
 */
public class CreateQuickAppOperation implements Operation {

  private final QuickAppServices services;
  private QuickApp unPersistedQuickApp;

  public CreateQuickAppOperation(QuickAppServices services) {
    this.services = services;
  }

  @Override
  public String getName() {
    return "create quick app";
  }

  @Override
  public OperationContext invoke(OperationContext operationContext) throws Exception {
    QuickApp quickApp = operationContext.getQuickApp();
    Preconditions.checkState(quickApp != null, "Quickapp is required to save");

    // Taken before the fields are cleared, and returned by revert; invoke also clears the fields
    // on the context's own quick app object.
    unPersistedQuickApp = new QuickApp(quickApp);
    List<QuickAppField> fields = quickApp.getFields();
    // Fields are persisted separately, after table and column names are set
    quickApp.setFields(null);

    Long quickAppId = services.getQuickAppService().create(quickApp);
    // Read back because the database prefix used below is assigned on save.
    QuickApp persistedQuickApp = services.getQuickAppService().get(quickAppId);

    List<QuickAppFieldFacade> facades = QuickAppFieldFacade.facades(fields, persistedQuickApp.getDatabasePrefix());
    facades.forEach(facade -> facade.setTableAndColumnNames());

    persistedQuickApp.setFields(fields);

    return OperationContext.builder(operationContext)
        .quickApp(persistedQuickApp)
        .facadeList(facades)
        .quickAppPersistNeeded(true)
        .build();
  }

  @Override
  public OperationContext revert(OperationContext operationContext) throws Exception {
    QuickApp quickApp = operationContext.getQuickApp();
    Preconditions.checkState(quickApp != null, "Quickapp is required to revert changes");
    Long quickAppId = quickApp.getId();

    // With no id nothing is deleted, but the pre-save copy is still restored.
    if (quickAppId != null) {
      services.getQuickAppService().delete(quickAppId);
    }

    return OperationContext.builder(operationContext)
        .quickApp(unPersistedQuickApp)
        .facadeList(null)
        .build();
  }
}
