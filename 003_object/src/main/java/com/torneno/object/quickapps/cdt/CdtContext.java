/*
 * Declares the values a quick app's data type generation reads: the app name, namespace and
 * prefix, the record name in several forms (sanitized, plural, title, camel, lower and constant
 * case), the database namespace and prefix, the main and change table names, and the field
 * facades.
 */
package com.torneno.object.quickapps.cdt;

import com.torneno.object.quickapps.backend.QuickAppFieldFacade;

import java.util.List;

public interface CdtContext {
  String getAppName();

  String getAppNameSanitized();

  String getNamespace();

  String getPrefix();

  String getRecordName();

  String getRecordNameSanitized();

  String getRecordPluralName();

  String getTitleCasedRecordName();

  String getTitleCasedPluralRecordName();

  String getCamelCasedRecordName();

  String getLowerCasedRecordName();

  String getConstantCaseRecordName();

  String getDbNamespaceAndPrefix();

  String getMainTableName();

  String getChangeTableName();

  List<QuickAppFieldFacade> getFieldFacades();
}
