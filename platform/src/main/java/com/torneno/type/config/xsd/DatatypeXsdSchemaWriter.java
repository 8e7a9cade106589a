package com.torneno.type.config.xsd;

import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.cdt.DatatypeXsdSchema;

/**
 * Stores an XSD schema bean as its data type's definition and returns the type's id.
 */
public class DatatypeXsdSchemaWriter {
  private final XsdPreviewAndImporterProvider importerProvider;

  public DatatypeXsdSchemaWriter(ExtendedTypeService typeService, ServiceContextProvider serviceContextProvider) {
    this.importerProvider = new XsdPreviewAndImporterProvider(typeService, serviceContextProvider);
  }

  public Long writeDatatypeXsdSchema(DatatypeXsdSchema schema) {
    return importerProvider.get().importSchema(schema);
  }

  /**
   * Stores the schema of a type that a quick app reserved, through the quick app's importer.
   */
  public Long quickAppWriteDatatypeXsdSchema(DatatypeXsdSchema schema, TypeService adminTypeService,
    XsdPreviewAndImporter previewAndImporter) {
    return previewAndImporter.importSchema(schema);
  }
}
