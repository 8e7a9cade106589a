package com.torneno.type.config.xsd;

import com.torneno.type.cdt.DatatypeXsdSchema;

/**
 * Turns an XSD schema bean into an XSD and imports it, which creates or updates the bean's type.
 */
public class XsdPreviewAndImporter {
  private final DatatypeXsdSchemaUpdateProcessor writer;
  private final XsdImporter importer;

  XsdPreviewAndImporter(DatatypeXsdSchemaUpdateProcessor writer, XsdImporter importer) {
    this.writer = writer;
    this.importer = importer;
  }

  /**
   * Returns the id of the schema's type.
   */
  Long importSchema(DatatypeXsdSchema schema) {
    return importer.importTypes(writer.mergeDatatypeXsdSchemaChanges(schema, null), schema.getName(), schema.isHidden());
  }
}
