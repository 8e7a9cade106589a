package com.torneno.object.test.migration;

import com.google.common.base.Strings;

import java.util.function.Predicate;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This predicate evaluates whether ContentFreeformRule test data has an empty name and only empty input values.
 * Test data that cannot be parsed is also reported as deletable. See javadoc for:
 *
 * {@link com.torneno.object.test.migration.DeleteEmptyDefaultTestData}
 *
 *
 * For example:
 *
 * <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
 * <RuleTestConfig>
 *   <name></name>
 *   <runnable>false</runnable>
 *   <description></description>
 *   <ruleInputTestConfigs>
 *     <param>input</param>
 *     <value></value>
 *     <param>input</param>
 *     <value></value>
 *     <param>input</param>
 *     <value></value>
 *   </ruleInputTestConfigs>
 *   <ruleTestCaseCdt xsi:nil="true" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"/>
 * </RuleTestConfig>
 *
 * -- this should be deleted.
 */
public class ShouldDeleteEmptyTestData implements Predicate<Document> {
  private final static Logger LOG = Logger.getLogger(ShouldDeleteEmptyTestData.class);

  private static final String NAME_XPATH =  "/RuleTestConfig/name";
  private static final String VALUE_XPATH = "/RuleTestConfig/ruleInputTestConfigs/value";
  private Integer testCaseId;

  public ShouldDeleteEmptyTestData(Integer id) {
    testCaseId = id;
  }

  /**
   * Keeps the data as soon as the name or any value is non-empty. A document with no value
   * elements at all counts as empty.
   */
  @Override
  public boolean test(Document doc) {
    XPath xPath = XPathFactory.newInstance().newXPath();

    String name;
    try {
      // XPath string evaluation gives an empty string when there is no name element, so a missing
      // name counts as empty.
      name = xPath.compile(NAME_XPATH).evaluate(doc);
    } catch (XPathExpressionException e) {
      LOG.error("The test case with id " + testCaseId + " could not be parsed and will be deleted", e);
      return true;
    }
    if (!Strings.isNullOrEmpty(name)) {
      return false;
    }

    NodeList values;
    try {
      values = (NodeList) xPath.compile(VALUE_XPATH).evaluate(doc, XPathConstants.NODESET);
    } catch (XPathExpressionException e) {
      LOG.error("The test case with id " + testCaseId + " could not be parsed and will be deleted", e);
      return true;
    }

    for (int i = 0; i < values.getLength(); i++) {
      // An empty value element has no child and is skipped. Text made only of whitespace is not
      // empty and keeps the data.
      Node value = values.item(i).getFirstChild();

      if (value != null) {
        String valueString = value.getNodeValue();
        if (!Strings.isNullOrEmpty(valueString)) {
          return false;
        }
      }
    }

    return true;
  }
}
