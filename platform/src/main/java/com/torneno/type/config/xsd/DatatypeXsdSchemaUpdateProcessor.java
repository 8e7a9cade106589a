/*
 * Builds an XSD document as a string from a schema bean and returns it as UTF-8 bytes for
 * XsdImporter to parse. It writes one complex type with an optional annotation holding the
 * documentation and type-level JPA appinfo, then a sequence with one optional element per bean
 * element. Each element type becomes an xsd: built-in, a tns: name in the same namespace, or the
 * {namespace}name form that XsdImporter reads back with QName.valueOf.
 */
package com.torneno.type.config.xsd;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.DatatypeXsdElement;
import com.torneno.type.cdt.DatatypeXsdSchema;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Writes the XSD of a data type as an XSD schema bean describes it; the bean's name, namespace
 * and description win over the data type's, and its elements are the fields, each with its JPA
 * annotations. Types of another namespace are written as "{namespace}name".
 */
public class DatatypeXsdSchemaUpdateProcessor {
  private final TypeService typeService;

  public DatatypeXsdSchemaUpdateProcessor(TypeService typeService) {
    this.typeService = typeService;
  }

  public InputStream mergeDatatypeXsdSchemaChanges(DatatypeXsdSchema schema, Datatype datatype) {
    String namespace = schema.getNamespace() != null ? schema.getNamespace() : datatype.getNamespace();
    String name = schema.getName() != null ? schema.getName() : datatype.getName();
    // The bean's description wins; when no data type is passed, as from XsdPreviewAndImporter, a
    // null bean description stays null and no documentation is written.
    String description = schema.getDescription() != null || datatype == null ? schema.getDescription()
      : datatype.getDescription();
    // tns is bound to the target namespace, so references written as tns:name resolve back to that
    // namespace on import.
    StringBuilder xsd = new StringBuilder("<xsd:schema xmlns:xsd=\"" + XsdImporter.XSD + "\" xmlns:tns=\"")
      .append(escape(namespace)).append("\" targetNamespace=\"").append(escape(namespace)).append("\">")
      .append("<xsd:complexType name=\"").append(escape(name)).append("\">");
    if (description != null || schema.getJpaAnnotations() != null) {
      xsd.append("<xsd:annotation>");
      if (description != null) {
        xsd.append("<xsd:documentation>").append(escape(description)).append("</xsd:documentation>");
      }
      xsd.append(appinfo(schema.getJpaAnnotations())).append("</xsd:annotation>");
    }
    xsd.append("<xsd:sequence>");
    for (DatatypeXsdElement element : schema.getElements()) {
      String jpa = element.getJpaAnnotations();
      // Every element gets minOccurs 0 and only multiple ones get maxOccurs unbounded, which
      // XsdImporter turns into a list type; an element without JPA annotations closes itself.
      xsd.append("<xsd:element name=\"").append(escape(element.getName())).append("\" type=\"")
        .append(escape(xsdType(element.getAppianTypeId(), namespace))).append("\" minOccurs=\"0\"")
        .append(element.isMultiple() ? " maxOccurs=\"unbounded\"" : "")
        .append(jpa == null ? "/>" : "><xsd:annotation>" + appinfo(jpa) + "</xsd:annotation></xsd:element>");
    }
    xsd.append("</xsd:sequence></xsd:complexType></xsd:schema>");
    return new ByteArrayInputStream(xsd.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * JPA annotations go in an appinfo element whose source is "jpa".
   */
  private static String appinfo(String jpa) {
    return jpa == null ? "" : "<xsd:appinfo source=\"" + XsdImporter.JPA + "\">" + escape(jpa) + "</xsd:appinfo>";
  }

  private String xsdType(Long typeId, String namespace) {
    // Built-in ids map back through the inverse of XSD_TYPES, so the string type id gives
    // xsd:string; alias names such as long are never written.
    String builtIn = XsdImporter.XSD_TYPES.inverse().get(typeId);
    if (builtIn != null) {
      return "xsd:" + builtIn;
    }
    QName qname = typeService.getType(typeId).getQualifiedName();
    return namespace.equals(qname.getNamespaceURI()) ? "tns:" + qname.getLocalPart() : qname.toString();
  }

  private static String escape(String s) {
    return StringEscapeUtils.escapeXml(s);
  }
}
