/*
 * Makes sure the context holds an application and an unsaved quick app linked to it by UUID. If
 * the context has no application, one is created and saved from the DTO's name and description. If
 * it has one, that object takes the DTO's name and description but is not saved here. A quick app
 * already in the context is reused, otherwise one is converted from the DTO, and the context is
 * flagged so that a later step persists it. revert deletes the application whose id invoke
 * recorded.
 */
package com.torneno.object.quickapps.operations.shared;

import com.torneno.applications.ExtendedApplicationService;
import com.torneno.convert.quickapp.QuickAppDtoConverter;
import com.torneno.convert.quickapp.QuickAppDtoConverterImpl;
import com.torneno.convert.quickapp.QuickAppFieldConfigDtoConverterImpl;
import com.torneno.convert.quickapp.QuickAppFieldDtoConverterImpl;
import com.torneno.object.create.ApplicationBuilder;
import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.suiteapi.applications.Application;
import com.torneno.type.cdt.QuickAppsDtoQuickApp;

/**
 * Creates an application, and a Quick App based on the DTO information.
 */
public class CreateApplicationsOperation implements Operation {

  private QuickAppServices services;
  /**
   * Recorded by invoke in both branches and cleared by revert, so a second revert deletes nothing.
   */
  private Long applicationId;
  private QuickAppDtoConverter quickAppConverter;

  public CreateApplicationsOperation(QuickAppServices services) {
    this.services = services;
    // The quick app converter hands field conversion to a field converter, which in turn uses a
    // field config converter.
    this.quickAppConverter = new QuickAppDtoConverterImpl(
        new QuickAppFieldDtoConverterImpl(new QuickAppFieldConfigDtoConverterImpl()));
  }

  @Override
  public String getName() {
    return "create application and quick app";
  }

  @Override
  public OperationContext invoke(OperationContext operationContext) throws Exception {
    ExtendedApplicationService appService = services.getApplicationService();
    QuickAppsDtoQuickApp quickAppDto = operationContext.getQuickAppDto();
    QuickApp quickApp = operationContext.getQuickApp();
    Application application = operationContext.getApplication();

    if (application == null) {
      applicationId = ApplicationBuilder.builder().name(quickAppDto.getName()).description(quickAppDto.getDescription())
          .createAndPersistApplication(appService);
      application = appService.getApplication(applicationId);
    } else {
      application.setName(quickAppDto.getName());
      application.setDescription(quickAppDto.getDescription());
      applicationId = application.getId();
    }

    if (quickApp == null) {
      quickApp = (QuickApp) quickAppConverter.convert(quickAppDto);
    }

    // Links the quick app to the application by UUID; for a newly created application the UUID
    // comes from the stored copy fetched above.
    quickApp.setAppUuid(application.getUuid());

    return OperationContext.builder(operationContext)
        .quickApp(quickApp)
        .quickAppPersistNeeded(true)
        .application(application)
        .build();
  }

  @Override
  public OperationContext revert(OperationContext operationContext) throws Exception {
    if (applicationId != null) {
      services.getApplicationService().delete(applicationId);
    }
    applicationId = null;
    return OperationContext.builder(operationContext)
        .application(null)
        .build();
  }
}
