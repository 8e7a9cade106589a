/*
 * Looks up an active data type by qualified name and copies it into an XSD schema bean: id, name,
 * namespace, description, hidden flag and type-level JPA annotations, then one element per field.
 * It is the read side of the bean that DatatypeXsdSchemaUpdateProcessor turns into an XSD and
 * XsdImporter stores; an unknown name throws IllegalArgumentException.
 */
package com.torneno.type.config.xsd;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.DatatypeXsdElement;
import com.torneno.type.cdt.DatatypeXsdSchema;
import com.torneno.type.util.DatatypeUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.emf.teneo.annotations.parser.JpaAnnotationsMapBuilder;

/**
 * Reads an active data type's definition as an XSD schema bean.
 */
public class DatatypeXsdSchemaRetriever {
  private final TypeService typeService;

  public DatatypeXsdSchemaRetriever(TypeService typeService) {
    this.typeService = typeService;
  }

  public DatatypeXsdSchema retrieveDatatypeXsdSchema(QName qname) {
    Datatype datatype = typeService.getTypeByQualifiedName(qname);
    if (datatype == null) {
      throw new IllegalArgumentException("No active data type " + qname);
    }
    DatatypeXsdSchema schema = new DatatypeXsdSchema();
    schema.setDatatypeId(datatype.getId());
    schema.setName(datatype.getName());
    schema.setNamespace(datatype.getNamespace());
    schema.setDescription(datatype.getDescription());
    schema.setHidden(datatype.isHidden());
    // The empty key holds the type's own JPA annotations, as XsdImporter stores them; each field's
    // annotations sit under the field's name.
    schema.setJpaAnnotations(JpaAnnotationsMapBuilder.buildJpaAnnotationsMap(datatype.getJpaAnnotations().get("")));
    List<DatatypeXsdElement> elements = new ArrayList<>();
    for (NamedTypedValue field : DatatypeUtils.getFields(datatype.getId(), typeService)) {
      Long elementTypeId = DatatypeUtils.getElementTypeId(field.getInstanceType());
      DatatypeXsdElement element = new DatatypeXsdElement();
      element.setName(field.getName());
      // A non-null element type id marks a list field, so the element takes the item type with
      // multiple set; a list of strings comes back as the string type id with multiple true, and
      // any other field keeps its own type with multiple false.
      element.setAppianTypeId(elementTypeId != null ? elementTypeId : field.getInstanceType());
      element.setMultiple(elementTypeId != null);
      element.setJpaAnnotations(JpaAnnotationsMapBuilder.buildJpaAnnotationsMap(datatype.getJpaAnnotations().get(field.getName())));
      elements.add(element);
    }
    schema.setElements(elements);
    return schema;
  }
}
