package com.torneno.common.xml;

/**
 * How XML is laid out when written.
 */
public enum XmlFormat {
  /** No indentation and no line breaks between elements. */
  COMPACT
}
