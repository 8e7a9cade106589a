package com.torneno.object.test.conversion;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.xmlconversion.DatatypeValueXmlConverter;
import com.torneno.type.xmlconversion.exceptions.FromXmlConversionException;
import com.torneno.util.JAXBDefaultNamespacePrefixMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Lets many XML value strings be parsed in one converter call by wrapping each as an entry of a
 * single Dictionary document.
 */
public final class BatchedXmlConverter {

  private static final String APPIAN_NAMESPACE_PREFIX = JAXBDefaultNamespacePrefixMapper
      .getPreferredPrefix("http://www.appian.com/ae/types/2009");

  /**
   * Declares the types namespace plus xsd and xsi, so each entry's prefixed xsi:type attribute
   * resolves inside the wrapper.
   */
  private static final String SERIALIZED_DICTIONARY_HEADER = String
      .format("<%s:Dictionary xmlns:%s=\"%s\" xmlns:xsd=\"%s\" xmlns:xsi=\"%s\" >", APPIAN_NAMESPACE_PREFIX,
          APPIAN_NAMESPACE_PREFIX, "http://www.appian.com/ae/types/2009", "http://www.w3.org/2001/XMLSchema",
          "http://www.w3.org/2001/XMLSchema-instance");

  private static final String SERIALIZED_DICTIONARY_FOOTER = String.format("</%s:Dictionary>",
      APPIAN_NAMESPACE_PREFIX);

  /**
   * %s takes the prefixed type name and %d the list index, so element i is stored under key i.
   */
  private static final String SERIALIZED_ENTRY_HEADER = "<" + APPIAN_NAMESPACE_PREFIX
      + ":entry xsi:type=\"%s\" key=\"%d\">";

  private static final String SERIALIZED_ENTRY_FOOTER = String.format("</%s:entry>", APPIAN_NAMESPACE_PREFIX);

  private static final String ENTRY_TYPE_NAME_DELIMITER = APPIAN_NAMESPACE_PREFIX + ":";

  private BatchedXmlConverter() {
  }

  /**
   * Converts a List of Strings of type Xml to a List of equivalent TypedValues.  This conversion is
   * done in a "batched" manner, by putting the Strings in a Dictionary Xml.
   */
  public static List<TypedValue> convertFromNonVariantXml(List<String> xmlStrings, TypeService typeService)
      throws FromXmlConversionException {
    // One convertFromXml call parses the whole batch.
    String combinedXml = wrapInDictionaryXml(xmlStrings);
    TypedValue combinedTypedValue = DatatypeValueXmlConverter
        .convertFromXml(combinedXml, Type.DICTIONARY.getTypeId(), typeService);
    return unwrapDictionaryTypedValue(combinedTypedValue);
  }

  /**
   * Combines the xmlStrings into a single xml string, by wrapping them in a Dictionary.  Still needs to
   * be converted using DatatypeValueXmlConverter.
   */
  private static String wrapInDictionaryXml(List<String> xmlStrings) {
    StringBuilder wrappedXML = new StringBuilder(SERIALIZED_DICTIONARY_HEADER);
    for (int i = 0; i < xmlStrings.size(); i++) {
      String xmlStringAsEntry = wrapInDictionaryEntryXml(xmlStrings.get(i), i);
      wrappedXML.append(xmlStringAsEntry);
    }
    wrappedXML.append(SERIALIZED_DICTIONARY_FOOTER);
    return wrappedXML.toString();
  }

  /**
   * Precondition: the string starts with its root start tag, with no declaration before it, and a
   * space follows the prefixed type name. Otherwise the substrings are wrong or throw. With prefix
   * p, "<p:Foo a="1"> v </p:Foo>" and key 3 give "<p:entry xsi:type="p:Foo" key="3">v</p:entry>".
   */
  @VisibleForTesting
  protected static String wrapInDictionaryEntryXml(String xmlString, int keyIndex) {
    // The entry's type name runs from the first namespace prefix up to the first space
    String entryTypeName = xmlString.substring(xmlString.indexOf(ENTRY_TYPE_NAME_DELIMITER), xmlString.indexOf(" "));
    StringBuilder entry = new StringBuilder(getEntryHeader(entryTypeName, keyIndex));
    // Now grab the inner XML of the entry, without surrounding whitespace
    entry.append(xmlString.substring(xmlString.indexOf(">") + 1, xmlString.lastIndexOf("<")).trim());
    entry.append(SERIALIZED_ENTRY_FOOTER);
    return entry.toString();
  }

  /**
   * Converts a Dictionary TypedValue to a list of TypedValues.
   */
  private static List<TypedValue> unwrapDictionaryTypedValue(TypedValue wrappedTv) {
    // Entry keys are discarded; the result order is the map's value iteration order.
    Map<TypedValue, TypedValue> dictionary = (Map) wrappedTv.getValue();
    return Lists.newArrayList(dictionary.values());
  }

  private static String getEntryHeader(String entryTypeName, int entryKey) {
    return String.format(SERIALIZED_ENTRY_HEADER, entryTypeName, entryKey);
  }

}
