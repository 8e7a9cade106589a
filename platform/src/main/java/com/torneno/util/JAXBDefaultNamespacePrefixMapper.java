package com.torneno.util;

import javax.xml.XMLConstants;

/**
 * The prefixes that XML written by the platform uses for its namespaces.
 */
public final class JAXBDefaultNamespacePrefixMapper {
  private JAXBDefaultNamespacePrefixMapper() {
  }

  /**
   * The prefix for the namespace: "a" for the platform's types namespace, "xsd" and "xsi" for XML
   * Schema, null for others.
   */
  public static String getPreferredPrefix(String namespace) {
    if (namespace == null) {
      return null;
    }
    if (namespace.endsWith("/ae/types/2009")) {
      return "a";
    }
    if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(namespace)) {
      return "xsd";
    }
    return XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(namespace) ? "xsi" : null;
  }
}
