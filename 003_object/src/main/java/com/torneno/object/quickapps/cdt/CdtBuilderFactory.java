/*
 * Holds the type service and schema writer that every CdtBuilder needs and passes them to each
 * builder it creates.
 */
package com.torneno.object.quickapps.cdt;

import com.torneno.type.ExtendedTypeService;
import com.torneno.type.config.xsd.DatatypeXsdSchemaWriter;

public class CdtBuilderFactory {
  private final ExtendedTypeService extendedTypeService;
  private final DatatypeXsdSchemaWriter writer;

  public CdtBuilderFactory(ExtendedTypeService extendedTypeService, DatatypeXsdSchemaWriter writer) {
    this.extendedTypeService = extendedTypeService;
    this.writer = writer;
  }

  /**
   * Returns a new builder on each call, because a builder keeps mutable name and field state meant
   * for a single type.
   */
  public CdtBuilder getBuilder() {
    return new CdtBuilder(extendedTypeService, writer);
  }
}
