/*
 * Builds a new writer and importer pair on each call to get. The importer is bound to the service
 * context that the context provider returns at that moment, so calls share no importer.
 */
package com.torneno.type.config.xsd;

import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.type.ExtendedTypeService;

/**
 * Makes XSD importers that work for the current user.
 */
public class XsdPreviewAndImporterProvider {
  private final ExtendedTypeService typeService;
  private final ServiceContextProvider serviceContextProvider;

  public XsdPreviewAndImporterProvider(ExtendedTypeService typeService, ServiceContextProvider serviceContextProvider) {
    this.typeService = typeService;
    this.serviceContextProvider = serviceContextProvider;
  }

  public XsdPreviewAndImporter get() {
    return new XsdPreviewAndImporter(new DatatypeXsdSchemaUpdateProcessor(typeService),
      new XsdImporter(typeService, serviceContextProvider.get()));
  }
}
