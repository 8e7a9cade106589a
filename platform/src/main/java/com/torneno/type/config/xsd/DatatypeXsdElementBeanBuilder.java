/*
 * Fills one XSD element bean through chained setters and hands it out with build.
 */
package com.torneno.type.config.xsd;

import com.torneno.type.ExtendedTypeService;
import com.torneno.type.cdt.DatatypeXsdElement;

import java.util.Map;

/**
 * Builds the element bean of an XSD schema bean.
 */
public class DatatypeXsdElementBeanBuilder {
  /**
   * Each builder holds one bean. build returns this same instance, so setters called after build
   * still change it, and a second build returns the same object.
   */
  private final DatatypeXsdElement element = new DatatypeXsdElement();

  public DatatypeXsdElementBeanBuilder(ExtendedTypeService typeService) {
  }

  public DatatypeXsdElementBeanBuilder setAppianTypeId(Long typeId) {
    element.setAppianTypeId(typeId);
    return this;
  }

  public DatatypeXsdElementBeanBuilder setName(String name) {
    element.setName(name);
    return this;
  }

  public DatatypeXsdElementBeanBuilder setMultiple(boolean multiple) {
    element.setMultiple(multiple);
    return this;
  }

  public DatatypeXsdElementBeanBuilder setJpaAnnotations(Map<String, String> annotations) {
    element.setJpaAnnotations(annotations);
    return this;
  }

  public DatatypeXsdElement build() {
    return element;
  }
}
