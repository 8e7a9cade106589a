/*
 * Checks the string identifier of a content item in both directions, and the lookup of a content
 * type from a type id, a label and a URL stub.
 */
package com.torneno.record.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torneno.record.ui.ContentUuidWithType.ContentType;

import org.junit.jupiter.api.Test;

class ContentUuidWithTypeTest {

  @Test
  void identifierRoundTripsForRulesAndDatatypes() {
    ContentUuidWithType rule = new ContentUuidWithType(ContentType.RULE, "abc", 3);
    // For a rule the uuid comes before the trailing number, as in "2/abc/3".
    assertEquals("2/abc/3", rule.toStringIdentifier());
    assertEquals(rule, ContentUuidWithType.fromStringIdentifier("2/abc/3"));

    ContentUuidWithType datatype = new ContentUuidWithType(ContentType.DATATYPE, "{urn:x}Person", 4);
    // For a datatype the number comes before the qualified name, as in "1/4/{urn:x}Person". The
    // order is not the same for every content type.
    assertEquals("1/4/{urn:x}Person", datatype.toStringIdentifier());
    assertEquals(datatype, ContentUuidWithType.fromStringIdentifier("1/4/{urn:x}Person"));
  }

  @Test
  void contentTypeIsFoundByTypeIdLabelAndUrlStub() {
    assertEquals(ContentType.REPORT, ContentUuidWithType.getContentTypeFromTypeId(220));
    // Two different type ids, 220 and 218, both map to REPORT. An id with no match gives null
    // rather than throwing.
    assertEquals(ContentType.REPORT, ContentUuidWithType.getContentTypeFromTypeId(218));
    assertNull(ContentUuidWithType.getContentTypeFromTypeId(-2));
    assertEquals(ContentType.CONSTANT, ContentType.valueFromLabel("constant"));
    assertEquals(ContentType.INTERFACE, ContentType.valueFromUrlStub("interface"));
  }
}
