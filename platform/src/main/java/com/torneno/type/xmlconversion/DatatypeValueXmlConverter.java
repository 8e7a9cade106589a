/*
 * Writes a TypedValue as XML by recursing over its value. For each element, the runtime value and
 * the type id choose the dictionary, list, record or scalar form. Reading parses a DOM tree and
 * chooses the form from the expected type id instead. Both directions use the field order of
 * DatatypeUtils.getFields, so the slots of a record's Object[] line up with its fields by index.
 */
package com.torneno.type.xmlconversion;

import com.torneno.common.xml.XmlFormat;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.DatatypeUtils;
import com.torneno.type.xmlconversion.exceptions.FromXmlConversionException;
import com.torneno.type.xmlconversion.exceptions.ToXmlConversionException;
import com.torneno.util.JAXBDefaultNamespacePrefixMapper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Writes TypedValues as XML and reads them back. The root element is named after the type, with
 * the types namespace's preferred prefix, and declares that prefix, xsd and xsi. A record's fields
 * are child elements named after them (a list field repeats its element), any other list holds
 * "item" elements, a dictionary holds "entry" elements with a key, a value of Any Type names its
 * type in xsi:type, and a null is xsi:nil. No XML declaration is written.
 */
public final class DatatypeValueXmlConverter {
  /**
   * Resolved once, at class load; the root name and every xsi:type value use this prefix.
   */
  private static final String PREFIX = JAXBDefaultNamespacePrefixMapper.getPreferredPrefix(Type.NAMESPACE);
  /**
   * List type names contain "?list", and "?" cannot appear in an XML name. The writer uses "-list"
   * instead and the reader maps it back, so "Text?list" is written as a root element named
   * prefix:Text-list.
   */
  private static final String LIST_SUFFIX = "-list";

  private DatatypeValueXmlConverter() {
  }

  public static String convertToXmlString(TypedValue tv, QName qname, XmlFormat format, TypeService typeService)
    throws ToXmlConversionException {
    try {
      StringBuilder sb = new StringBuilder();
      // The namespace declarations go on the root only; nested elements inherit them.
      element(sb, PREFIX + ":" + qname.getLocalPart().replace("?list", LIST_SUFFIX),
        " xmlns:" + PREFIX + "=\"" + escape(qname.getNamespaceURI()) + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
          + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"", tv.getInstanceType(), tv.getValue(), typeService);
      return sb.toString();
    } catch (RuntimeException e) {
      // Only runtime failures are wrapped, such as a list-typed value that is not an Object[].
      throw new ToXmlConversionException("Cannot write a value of type " + qname + " as XML", e);
    }
  }

  public static TypedValue convertFromXml(String xml, Datatype datatype, TypeService typeService)
    throws FromXmlConversionException {
    return convertFromXml(xml, datatype.getId(), typeService);
  }

  public static TypedValue convertFromXml(String xml, Long typeId, TypeService typeService)
    throws FromXmlConversionException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Any document that contains a DOCTYPE declaration fails to parse instead of having it
      // processed.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      // The factory is not namespace-aware, so node names keep their prefixes; this is why
      // attributes are read as "xsi:type" and names are cut with localName.
      Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
      return read(root, typeId, typeService);
    } catch (Exception e) {
      throw new FromXmlConversionException("Cannot read XML as a value of type " + typeId, e);
    }
  }

  private static void element(StringBuilder sb, String name, String attributes, Long typeId, Object value,
    TypeService ts) {
    sb.append('<').append(name).append(attributes);
    // A value wrapped in a TypedValue (Any Type) replaces the declared type with its own and names
    // that type in xsi:type.
    if (value instanceof TypedValue) {
      typeId = ((TypedValue) value).getInstanceType();
      value = ((TypedValue) value).getValue();
      sb.append(" xsi:type=\"").append(PREFIX).append(':').append(escape(Type.getType(typeId).getName())).append('"');
    }
    // A null is written as a self-closing nil element.
    if (value == null) {
      sb.append(" xsi:nil=\"true\"/>");
      return;
    }
    sb.append('>');
    // The branches are checked in order: a Map, then a list type id, then an Object[] as a record,
    // then a scalar.
    Long elementTypeId = DatatypeUtils.getElementTypeId(typeId);
    if (value instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        // Each entry is written as Any Type, so TypedValue entries carry xsi:type. A null key is
        // written as "null".
        element(sb, "entry", " key=\"" + escape(String.valueOf(e.getKey())) + "\"", AppianTypeLong.VARIANT, e.getValue(), ts);
      }
    } else if (elementTypeId != null) {
      for (Object item : (Object[]) value) {
        // Null items are kept as nil "item" elements, so list positions are preserved.
        element(sb, "item", "", elementTypeId, item, ts);
      }
    } else if (value instanceof Object[]) {
      NamedTypedValue[] fields = DatatypeUtils.getFields(typeId, ts);
      Object[] values = (Object[]) value;
      // Stops at the shorter of the field list and the value array.
      for (int i = 0; i < fields.length && i < values.length; i++) {
        Long fieldTypeId = fields[i].getInstanceType();
        Long fieldElementTypeId = DatatypeUtils.getElementTypeId(fieldTypeId);
        // A list field writes one element per item, with no wrapper element, so an empty list
        // writes nothing and reads back as null.
        if (fieldElementTypeId != null && values[i] instanceof Object[]) {
          for (Object item : (Object[]) values[i]) {
            element(sb, fields[i].getName(), "", fieldElementTypeId, item, ts);
          }
        } else if (values[i] != null) {
          element(sb, fields[i].getName(), "", fieldTypeId, values[i], ts);
        }
      }
    } else {
      boolean isBoolean = AppianTypeLong.BOOLEAN.equals(typeId);
      // For example, 1L is written as "true" and 0L as "false"; any non-zero value is written as
      // "true".
      sb.append(escape(isBoolean ? String.valueOf(!Long.valueOf(0).equals(toLong(value))) : value.toString()));
    }
    sb.append("</").append(name).append('>');
  }

  private static TypedValue read(Element e, Long typeId, TypeService ts) {
    // DOM returns "" for an absent attribute, so the empty test means that xsi:type is missing.
    String xsiType = e.getAttribute("xsi:type");
    if (!xsiType.isEmpty()) {
      // The type is looked up by local name only, and any prefix is dropped.
      String name = localName(xsiType).replace(LIST_SUFFIX, "?list");
      Type<?> type = Type.getType(name);
      if (type == null) {
        throw new IllegalArgumentException("Unknown type " + xsiType);
      }
      typeId = type.getTypeId();
    } else if (AppianTypeLong.VARIANT.equals(typeId)) {
      // An Any Type element without xsi:type reads as Text.
      typeId = AppianTypeLong.STRING;
    }
    // Only the exact value "true" counts as nil; the value is then null, but the type is kept.
    return new TypedValue(typeId, "true".equals(e.getAttribute("xsi:nil")) ? null : readValue(e, typeId, ts));
  }

  private static Object value(Element e, Long typeId, TypeService ts) {
    TypedValue tv = read(e, typeId, ts);
    // Any Type slots keep the TypedValue wrapper so their own type survives, which mirrors the
    // writer.
    return AppianTypeLong.VARIANT.equals(typeId) ? tv : tv.getValue();
  }

  private static Object readValue(Element e, Long typeId, TypeService ts) {
    // Only element children are gathered; text and comment nodes are skipped here.
    List<Element> children = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        children.add((Element) n);
      }
    }
    if (AppianTypeLong.DICTIONARY.equals(typeId) || AppianTypeLong.MAP.equals(typeId)) {
      Map<String, TypedValue> map = new LinkedHashMap<>();
      for (Element c : children) {
        // If a key appears twice, the later value wins but keeps the first key's position in the
        // LinkedHashMap.
        map.put(c.getAttribute("key"), read(c, AppianTypeLong.VARIANT, ts));
      }
      return map;
    }
    Long elementTypeId = DatatypeUtils.getElementTypeId(typeId);
    if (elementTypeId != null) {
      // Items are read in document order, and their element names are not checked.
      return children.stream().map(c -> value(c, elementTypeId, ts)).toArray();
    }
    NamedTypedValue[] fields = DatatypeUtils.getFields(typeId, ts);
    if (fields.length > 0) {
      Object[] values = new Object[fields.length];
      for (int i = 0; i < fields.length; i++) {
        String key = fields[i].getName();
        Long fieldTypeId = fields[i].getInstanceType();
        Long fieldElementTypeId = DatatypeUtils.getElementTypeId(fieldTypeId);
        // Children are matched by local name, so the order of different fields in the XML does not
        // matter.
        Object[] items = children.stream().filter(c -> localName(c.getNodeName()).equals(key))
          .map(c -> value(c, fieldElementTypeId != null ? fieldElementTypeId : fieldTypeId, ts)).toArray();
        // A list field takes every match; a single field takes the first match and ignores the
        // rest.
        values[i] = items.length == 0 ? null : fieldElementTypeId != null ? items : items[0];
      }
      return values;
    }
    // A type that is neither a dictionary, a list nor a record reads all of the element's text as
    // a scalar.
    return scalar(typeId, e.getTextContent());
  }

  private static Object scalar(Long typeId, String text) {
    Type<?> type = Type.getType(typeId);
    // An unknown type id is read as text.
    Class<?> storage = type == null ? String.class : type.getStorageClass();
    if (storage == Integer.class || storage == Type.class) {
      String s = text.trim();
      // The text is trimmed, and empty text gives null. "true" and "false" map to 1 and 0, so
      // booleans round-trip; any other non-numeric text throws, and the caller wraps the error.
      return s.isEmpty() ? null : "true".equals(s) ? Long.valueOf(1) : "false".equals(s) ? Long.valueOf(0) : Long.valueOf(s);
    }
    if (storage == Double.class) {
      return text.trim().isEmpty() ? null : Double.valueOf(text.trim());
    }
    // Text values are kept exactly, with no trimming.
    return text;
  }

  private static Long toLong(Object v) {
    // Any value that is neither a Boolean nor a Number throws ClassCastException, which the caller
    // wraps.
    return v instanceof Boolean ? ((Boolean) v ? 1L : 0L) : ((Number) v).longValue();
  }

  private static String localName(String name) {
    // Keeps what follows the first colon; with no colon, indexOf gives -1 and the whole name is
    // kept, so "ns:Text-list" becomes "Text-list".
    return name.substring(name.indexOf(':') + 1);
  }

  private static String escape(String s) {
    // Escapes markup characters such as <, & and quotes, for both text content and attribute
    // values.
    return StringEscapeUtils.escapeXml(s);
  }
}
