package com.torneno.type.config.xsd;

import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.exceptions.ImportException;
import com.torneno.suiteapi.type.exceptions.InvalidNamespaceException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeService;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports the named top-level complex types of an XSD as record types: each element of a type's
 * content is a field, of an XSD built-in type or of a type named by its qualified name, and a list
 * when it may occur more than once. A type that exists under the same qualified name is updated.
 * The JPA annotations of a type and of its elements (an appinfo whose source is "jpa") are kept.
 */
public class XsdImporter {
  static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;
  static final String JPA = "jpa";
  static final ImmutableBiMap<String, Long> XSD_TYPES = ImmutableBiMap.<String, Long>builder()
    .put("string", AppianTypeLong.STRING).put("int", AppianTypeLong.INTEGER).put("double", AppianTypeLong.DOUBLE)
    .put("boolean", AppianTypeLong.BOOLEAN).put("date", AppianTypeLong.DATE).put("time", AppianTypeLong.TIME)
    .put("dateTime", AppianTypeLong.TIMESTAMP).put("anyType", AppianTypeLong.VARIANT).build();
  private static final Map<String, Long> XSD_ALIASES = ImmutableMap.of("integer", AppianTypeLong.INTEGER,
    "long", AppianTypeLong.INTEGER, "decimal", AppianTypeLong.DOUBLE, "float", AppianTypeLong.DOUBLE);

  private final ExtendedTypeService typeService;

  public XsdImporter(ExtendedTypeService typeService, ServiceContext serviceContext) {
    this.typeService = typeService;
  }

  /**
   * Imports the XSD's types and returns the id of the one with this name, which is hidden or not
   * as asked.
   */
  public Long importTypes(InputStream xsd, String name, boolean hidden) {
    try {
      for (Datatype datatype : importXsd(xsd, name, hidden).keySet()) {
        if (datatype.getName().equals(name)) {
          return datatype.getId();
        }
      }
      throw new ImportException("The XSD defines no type named " + name);
    } catch (ImportException e) {
      throw new AppianObjectRuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Imports every named top-level complex type of the XSD, in document order; each maps to true
   * when it was created, false when it existed. The type named hiddenName is made hidden or not
   * as asked.
   */
  public Map<Datatype, Boolean> importXsd(InputStream xsd, String hiddenName, boolean hidden) throws ImportException {
    Element schema;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      schema = factory.newDocumentBuilder().parse(xsd).getDocumentElement();
    } catch (Exception e) {
      throw new ImportException("The XSD cannot be read: " + e.getMessage());
    }
    String namespace = schema.getAttribute("targetNamespace");
    List<Element> complexTypes = new ArrayList<>();
    for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && XSD.equals(n.getNamespaceURI()) && "complexType".equals(n.getLocalName())
        && !((Element) n).getAttribute("name").isEmpty()) {
        complexTypes.add((Element) n);
      }
    }
    Map<Datatype, Boolean> imported = new LinkedHashMap<>();
    try {
      for (Element complexType : complexTypes) {
        QName qname = new QName(namespace, complexType.getAttribute("name"));
        Datatype datatype = typeService.getTypeByQualifiedName(qname);
        boolean created = datatype == null;
        if (created) {
          datatype = new Datatype();
          datatype.setName(qname.getLocalPart());
          datatype.setQualifiedName(qname);
          datatype.setBase(AppianTypeLong.RECORD);
          datatype.setFoundation(AppianTypeLong.RECORD);
          datatype.setList(Datatype.AUTO_GENERATE_LIST);
          datatype.setId(typeService.createType(datatype));
        }
        imported.put(datatype, created);
      }
      Iterator<Datatype> datatypes = imported.keySet().iterator();
      for (Element complexType : complexTypes) {
        Datatype datatype = datatypes.next();
        List<NamedTypedValue> fields = new ArrayList<>();
        datatype.getJpaAnnotations().clear();
        putJpa(datatype, "", complexType);
        NodeList elements = complexType.getElementsByTagNameNS(XSD, "element");
        for (int i = 0; i < elements.getLength(); i++) {
          Element element = (Element) elements.item(i);
          String maxOccurs = element.getAttribute("maxOccurs");
          boolean multiple = "unbounded".equals(maxOccurs) || !maxOccurs.isEmpty() && Integer.parseInt(maxOccurs) > 1;
          Long typeId = typeId(element);
          fields.add(new NamedTypedValue(element.getAttribute("name"), multiple ? typeId + AppianTypeLong.LIST_OFFSET : typeId));
          putJpa(datatype, element.getAttribute("name"), element);
        }
        datatype.setInstanceProperties(fields.toArray(new NamedTypedValue[0]));
        datatype.setDescription(documentation(complexType));
        if (datatype.getName().equals(hiddenName)) {
          if (hidden) {
            datatype.addFlag(Datatype.FLAG_HIDDEN);
          } else {
            datatype.removeFlag(Datatype.FLAG_HIDDEN);
          }
        }
        typeService.updateType(datatype);
      }
    } catch (InvalidTypeException | InvalidNamespaceException | NumberFormatException e) {
      throw new ImportException(e.getMessage());
    }
    return imported;
  }

  /**
   * Keeps the JPA annotations of the owner's own annotation (an appinfo whose source is "jpa").
   */
  private static void putJpa(Datatype datatype, String key, Element owner) {
    for (Node i : annotationItems(owner)) {
      if ("appinfo".equals(i.getLocalName()) && JPA.equals(((Element) i).getAttribute("source"))) {
        datatype.getJpaAnnotations().put(key, i.getTextContent());
      }
    }
  }

  /**
   * Returns the first documentation of the owner's own annotation, or null when it has none.
   */
  private static String documentation(Element owner) {
    for (Node d : annotationItems(owner)) {
      if (XSD.equals(d.getNamespaceURI()) && "documentation".equals(d.getLocalName())) {
        return d.getTextContent();
      }
    }
    return null;
  }

  /**
   * The items (appinfo, documentation) of the owner's own annotations, in document order.
   */
  private static List<Node> annotationItems(Element owner) {
    List<Node> items = new ArrayList<>();
    for (Node a = owner.getFirstChild(); a != null; a = a.getNextSibling()) {
      for (Node i = "annotation".equals(a.getLocalName()) ? a.getFirstChild() : null; i != null; i = i.getNextSibling()) {
        items.add(i);
      }
    }
    return items;
  }

  private Long typeId(Element element) throws ImportException {
    String type = element.getAttribute("type");
    QName qname;
    if (type.startsWith("{")) {
      qname = QName.valueOf(type);
    } else {
      int colon = type.indexOf(':');
      String prefix = colon < 0 ? null : type.substring(0, colon);
      qname = new QName(element.lookupNamespaceURI(prefix), type.substring(colon + 1));
    }
    Long id = XSD.equals(qname.getNamespaceURI())
      ? XSD_TYPES.getOrDefault(qname.getLocalPart(), XSD_ALIASES.get(qname.getLocalPart())) : null;
    Datatype datatype = id != null || type.isEmpty() ? null : typeService.getTypeByQualifiedName(qname);
    if (id == null && datatype == null) {
      throw new ImportException("The XSD element " + element.getAttribute("name") + " has the unknown type " + type);
    }
    return id != null ? id : datatype.getId();
  }
}
