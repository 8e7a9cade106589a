/*
 * Fills one XSD schema bean through chained setters, including the element beans made by
 * DatatypeXsdElementBeanBuilder.
 */
package com.torneno.type.config.xsd;

import com.torneno.type.ExtendedTypeService;
import com.torneno.type.cdt.DatatypeXsdElement;
import com.torneno.type.cdt.DatatypeXsdSchema;

import java.util.List;
import java.util.Map;

/**
 * Builds an XSD schema bean.
 */
public class DatatypeXsdSchemaBeanBuilder {
  /**
   * Each builder holds one bean, and build returns this same instance each time, so later setter
   * calls change a schema already handed out.
   */
  private final DatatypeXsdSchema schema = new DatatypeXsdSchema();

  public DatatypeXsdSchemaBeanBuilder(ExtendedTypeService typeService) {
  }

  public DatatypeXsdSchemaBeanBuilder setName(String name) {
    schema.setName(name);
    return this;
  }

  public DatatypeXsdSchemaBeanBuilder setNamespace(String namespace) {
    schema.setNamespace(namespace);
    return this;
  }

  public DatatypeXsdSchemaBeanBuilder setDescription(String description) {
    schema.setDescription(description);
    return this;
  }

  public DatatypeXsdSchemaBeanBuilder setElements(List<DatatypeXsdElement> elements) {
    schema.setElements(elements);
    return this;
  }

  public DatatypeXsdSchemaBeanBuilder setJpaAnnotations(Map<String, String> annotations) {
    schema.setJpaAnnotations(annotations);
    return this;
  }

  public DatatypeXsdSchema build() {
    // Every call returns the same schema object, not a copy.
    return schema;
  }
}
