/*
 * Gives template code a CdtContext view of the quick app held in an OperationContext, with names
 * derived in several letter cases. Plain values are read from the quick app on each call. The
 * sanitized and cased record names and the sanitized app name are computed on first call and
 * cached for the life of the instance. Most cased forms build on getRecordNameSanitized, which
 * keeps only letters, digits and single spaces and falls back to "Record".
 */
package com.torneno.object.quickapps.operations.shared;

import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.object.quickapps.backend.QuickAppFieldFacade;
import com.torneno.object.quickapps.cdt.CdtContext;
import com.torneno.object.quickapps.operations.OperationContext;
import com.google.common.base.Preconditions;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

/* Generates CDT context methods based on values contained within a passed in
 * {@link OperationContext}*/
public final class CdtContextFacade implements CdtContext {

  private OperationContext context;
  /**
   * A null cache field means the value has not been computed yet; once a value is cached, a later
   * change to the quick app's names is not seen.
   */
  private String recordNameSanitized = null;
  private String camelCasedRecordName = null;
  private String constantCaseRecordName = null;
  private String lowerCasedRecordName = null;
  private String titleCasedRecordName = null;
  private String titleCasedPluralRecordName = null;
  private String sanitizedAppName = null;

  private CdtContextFacade(OperationContext context) {
    Preconditions.checkState(context.getQuickApp() != null, "A quick app is required for CDT context");
    this.context = context;
  }

  public static CdtContextFacade build(OperationContext context) {
    return new CdtContextFacade(context);
  }

  @Override
  public String getAppName() {
    return getQuickApp().getName();
  }

  @Override
  public String getAppNameSanitized() {
    if (sanitizedAppName == null) {
      // Example: "  My-App!  2 " loses the hyphen and "!", is trimmed to "MyApp  2" and collapsed
      // to "MyApp 2"; a name with no letters, digits or spaces becomes "Quick App".
      sanitizedAppName = getQuickApp().getName()
          .replaceAll("[^A-Za-z0-9 ]", "")
          .trim()
          .replaceAll("\\s+", " ");
      sanitizedAppName = sanitizedAppName.isEmpty() ? "Quick App" : sanitizedAppName;
    }
    return sanitizedAppName;
  }

  @Override
  public String getCamelCasedRecordName() {
    if (camelCasedRecordName == null) {
      camelCasedRecordName = StringUtils.uncapitalize(getTitleCasedRecordName());
    }
    return camelCasedRecordName;
  }

  @Override
  public String getChangeTableName() {
    return getQuickApp().getChangeTableName();
  }

  @Override
  public String getConstantCaseRecordName() {
    if (constantCaseRecordName == null) {
      // For the sanitized name "Sales Order" this gives "SALES_ORDER".
      constantCaseRecordName = StringUtils.upperCase(getRecordNameSanitized()).replaceAll("\\s", "_");
    }
    return constantCaseRecordName;
  }

  @Override
  public String getDbNamespaceAndPrefix() {
    return "qckapp_" + getQuickApp().getDatabasePrefix();
  }

  @Override
  public String getLowerCasedRecordName() {
    if (lowerCasedRecordName == null) {
      // Lower-cases the raw record name, not the sanitized one, so punctuation and extra spaces
      // stay.
      lowerCasedRecordName = StringUtils.lowerCase(getRecordName());
    }
    return lowerCasedRecordName;
  }

  @Override
  public String getMainTableName() {
    return getQuickApp().getMainTableName();
  }

  @Override
  public String getPrefix() {
    return getQuickApp().getPrefix();
  }

  @Override
  public String getNamespace() {
    // Built by appending the quick app prefix to a fixed URN prefix.
    return "urn:com:appian:types:" + getPrefix();
  }

  @Override
  public String getRecordName() {
    return getQuickApp().getRecordName();
  }

  @Override
  public String getRecordNameSanitized() {
    if (recordNameSanitized == null) {
      recordNameSanitized = sanitizeRecordName(getRecordName());
    }

    return recordNameSanitized;
  }

  @Override
  public String getRecordPluralName() {
    return getQuickApp().getRecordPluralName();
  }

  @Override
  public String getTitleCasedRecordName() {
    if (titleCasedRecordName == null) {
      titleCasedRecordName = getTitleCasedRecordName(getRecordNameSanitized());
    }
    return titleCasedRecordName;
  }

  @Override
  public String getTitleCasedPluralRecordName() {
    if (titleCasedPluralRecordName == null) {
      // The plural name goes through the same sanitizing, so an empty plural also becomes
      // "Record".
      titleCasedPluralRecordName = getTitleCasedRecordName(sanitizeRecordName(getRecordPluralName()));
    }
    return titleCasedPluralRecordName;
  }

  private QuickApp getQuickApp() {
    return context.getQuickApp();
  }

  @Override
  public List<QuickAppFieldFacade> getFieldFacades() {
    return context.getFacadeList();
  }

  public static String getTitleCasedRecordNameAndSanitize(String recordName) {
    String sanitizedRecordName = sanitizeRecordName(recordName);
    return getTitleCasedRecordName(sanitizedRecordName);
  }

  private static String sanitizeRecordName(String recordName) {
    String sanitizedRecordName = recordName.replaceAll("[^A-Za-z0-9 ]", "")
        .trim()
        .replaceAll("\\s+", " ");

    return sanitizedRecordName.isEmpty() ? "Record" : sanitizedRecordName;
  }

  private static String getTitleCasedRecordName(String recordNameSanitized) {
    // Capitalizes the first letter of each word and then removes the spaces, so "sales order 2"
    // becomes "SalesOrder2" and its camel-cased form is "salesOrder2".
    return StringUtils.deleteWhitespace(WordUtils.capitalize(recordNameSanitized));
  }
}
