/*
 * Builds the string-to-string map of template replacement values for generating an application
 * around one record type, keyed by the key values of the TemplateKeys enums. createAndReserveNames
 * is the only public entry: it copies the caller's values into the shared replacementData field
 * and then runs the private generators in a fixed order. Those generators add object names and
 * descriptions built from the prefix and record names, random UUIDs and URL stubs, locale date and
 * time patterns, and localized bundle strings. Many values embed ${key} references to other
 * entries of the same map. Only keys guarded by a containsKey check keep a value the caller
 * supplied; every other key is overwritten.
 */
package com.torneno.object.quickapps;

import com.torneno.common.SailMessageFormat;
import com.torneno.common.crypto.Base64UrlSafe;
import com.torneno.object.quickapps.TemplateKeys.GenericKey;
import com.torneno.object.quickapps.TemplateKeys.ParameterizedTranslatableKey;
import com.torneno.object.quickapps.TemplateKeys.ReservableKey;
import com.torneno.object.quickapps.TemplateKeys.SimpleTranslatableKey;
import com.torneno.object.quickapps.backend.QuickAppFieldConfig;
import com.torneno.object.quickapps.backend.QuickAppFieldFacade;
import com.torneno.object.quickapps.cdt.CdtContext;
import com.torneno.uicontainer.service.UiContainerUniqueUrlStubGenerator;
import com.torneno.util.BundleUtils;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.UUID;

/**
 * An instance is bound to one locale and one report URL stub generator, and it keeps adding to the
 * same replacementData map on every call of createAndReserveNames.
 */
public class ReplacementStringGenerator {

  /**
   * Base name of the resource bundle that holds the localized template text; the constructor
   * passes the same text as a literal, so the two must be changed together.
   */
  public static final String TEMPLATE_KEY_BUNDLE = "text.java.com.torneno.object.quickapps.TemplateKeys";
  /**
   * Each suffix is appended by setDeterministicUuid to UUID.randomUUID().toString(), so a stored
   * value is the 36-character UUID text followed by the suffix, e.g. a UUID then "_ATTACH".
   */
  public static final String ATTACHMENT_FOLDER_UUID_SUFFIX = "_ATTACH";
  public static final String KNOWLEDGE_CENTER_UUID_SUFFIX = "_KC";
  public static final String ACTION_COMPLETED_UUID_SUFFIX = "_ACTIONCOMPLETED";
  public static final String ACTION_SKIPPED_UUID_SUFFIX = "_ACTIONSKIPPED";
  public static final String CHANGE_DSE_CONSTANT_UUID_SUFFIX = "_CHANGEDSECONSTANT";
  public static final String FORMAT_NAME_UUID_SUFFIX = "_FORMATNAME";
  public static final String GET_ONE_RECORD_UUID_SUFFIX = "_GETONERECORD";
  public static final String MAIN_DSE_CONSTANT_UUID_SUFFIX = "_MAINDSECONSTANT";
  public static final String MAKE_ACTIVITY_CDT_UUID_SUFFIX = "_MAKEACTIVITYCDT";
  public static final String TASK_FORM_UUID_SUFFIX = "_TASKFORM";
  /**
   * Regex character class matching '<', '>', '/' and ',' so they can be stripped from the record
   * name used in process model names.
   */
  private static final String INVALID_CHARACTERS_PROCESS_MODELS = "[<>/,]";
  /**
   * Accumulates every replacement value; it is created once per instance, never cleared, and
   * createAndReserveNames returns this same map object rather than a copy.
   */
  private Map<String, String> replacementData;
  private final UiContainerUniqueUrlStubGenerator reportUrlStubGenerator;
  private final Locale currentLocale;
  /**
   * Loaded once for currentLocale; every localized value in generateLocalizedValues and
   * addReplacementData is looked up in this bundle.
   */
  private final ResourceBundle templateKeyResources;

  public ReplacementStringGenerator(final Locale locale, UiContainerUniqueUrlStubGenerator reportUrlStubGenerator) {
    this.reportUrlStubGenerator = reportUrlStubGenerator;
    this.replacementData = new HashMap<String, String>();
    this.currentLocale = locale;
    // Loads the template key bundle for the given locale, so all later localized lookups use the
    // language fixed here.
    this.templateKeyResources = BundleUtils.getBundle("text.java.com.torneno.object.quickapps.TemplateKeys", currentLocale);
  }

  /**
   * Builds the template replacement values (names, descriptions, UUIDs, URL stubs and localized strings)
   * for the quick app described by the context, keeping the values already present in existingValuesMap.
   */
  public Map<String, String> createAndReserveNames(final CdtContext context, final Map<String, String> existingValuesMap) {
    // Record and application names pass through escapeSail, so a "${" typed by the user cannot be
    // mistaken for one of the ${key} references that generated values contain.
    final String recordSingularName = escapeSail(context.getRecordName());
    final String recordPluralName = escapeSail(context.getRecordPluralName());
    // The prefix and the sanitized app name are used as given, without escapeSail; they go into
    // object names such as "<prefix>_Utility Rules".
    final String prefix = context.getPrefix();
    final String appName = escapeSail(context.getAppName());
    final String appNameSanitized = context.getAppNameSanitized();
    final String pascalCasedName = context.getTitleCasedRecordName();
    final String pascalCasedPluralName = context.getTitleCasedPluralRecordName();
    final String recordSingularConstantName = context.getConstantCaseRecordName();
    // Strips the characters matched by INVALID_CHARACTERS_PROCESS_MODELS, trims, then collapses
    // runs of whitespace to one space. For example, "Case / Issue, <Old>" becomes "Case  Issue
    // Old" and then "Case Issue Old".
    String pMSanitizedRecordSingularName = recordSingularName.replaceAll(INVALID_CHARACTERS_PROCESS_MODELS, "").trim().replaceAll("\\s+", " ");
    // If stripping leaves nothing, for example a name of "</>", the literal "Record" is used so
    // process model names never get an empty record name.
    pMSanitizedRecordSingularName = pMSanitizedRecordSingularName.isEmpty() ? "Record" : pMSanitizedRecordSingularName;
    // The caller's values must go in before the generators run: setDeterministicUuid checks
    // replacementData for existing keys. Any key that a generator below writes without such a
    // check replaces the caller's value.
    replacementData.putAll(existingValuesMap);
    replacementData.put(GenericKey.PREFIX.getKeyValue(), prefix);
    replacementData.put(GenericKey.APPLICATION_NAME.getKeyValue(), appName);
    // Doubles each double quote, e.g. My "App" becomes My ""App"", so the value can sit inside a
    // double-quoted string; SEND_TASK_CONFIRMATION later references this escaped form.
    replacementData.put(GenericKey.APPLICATION_NAME_ESCAPED.getKeyValue(), appName.replace("\"", "\"\""));
    replacementData.put(GenericKey.RECORD_TYPE_SINGULAR_NAME_SANITIZED.getKeyValue(), pMSanitizedRecordSingularName);

    // Runs the generators that need no context arguments: locale, date formats, dashboard stubs,
    // related action UUIDs, suffixed UUIDs and localized strings.
    generateValueWithoutParameters();
    // Asks reportUrlStubGenerator for a new stub only if the caller did not supply one, so an
    // existing report keeps its URL stub.
    if (!existingValuesMap.containsKey(GenericKey.REPORT_URL_STUB.getKeyValue())) {
      generateReportUrlStub();
    }

    // The report UUID flag is read from existingValuesMap, not replacementData, so only a UUID the
    // caller passed in suppresses a new one.
    generateTempoNames(appName, recordSingularName, recordPluralName, existingValuesMap.containsKey(GenericKey.REPORT_UUID.getKeyValue()));
    generateButtonNames(recordSingularName);
    generateFolderStrings(appNameSanitized, prefix, recordPluralName);
    generateProcessModelNames(prefix, appName, recordPluralName);
    generateConstantNames(prefix, appName, recordSingularConstantName);
    generateInterfaceNames(prefix, recordSingularName, recordPluralName, pascalCasedName, pascalCasedPluralName);
    generateExprRuleNames(prefix, pascalCasedName);
    generateExprRuleDescs(recordSingularName);

    // Runs last and reads the third field facade of the context; see generatePriorityStrings for
    // the shape it requires.
    generatePriorityStrings(context.getFieldFacades());
    return replacementData;
  }

  /**
   * Groups the generators that depend only on instance state. generateLocalizedValues only writes
   * ${key} reference text, so it does not need the keys it refers to to exist yet.
   */
  private void generateValueWithoutParameters() {
    generateLocale();
    generateDateTimeFormats();
    generateDashboardUrlStubs();
    generateRelatedActionUUIDs();
    generateDeterministicUuids();
    generateLocalizedValues();
  }

  private void generateLocale() {
    // Stores the raw Locale parts; any of them may be an empty string when the locale does not set
    // it.
    replacementData.put(GenericKey.LOCALE_COUNTRY.getKeyValue(), currentLocale.getCountry());
    replacementData.put(GenericKey.LOCALE_LANGUAGE.getKeyValue(), currentLocale.getLanguage());
    replacementData.put(GenericKey.LOCALE_VARIANT.getKeyValue(), currentLocale.getVariant());
  }

  private void generateDateTimeFormats() {
    // The cast requires that the JDK returns a SimpleDateFormat for this locale's medium date
    // style; toPattern then gives the pattern text, for example "MMM d, yyyy".
    final String fullDateFormat = ((SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, currentLocale)).toPattern();
    // Removes each run of y, Y or comma along with one optional non-word character on either side.
    // Tracing "MMM d, yyyy": ", " is removed, then "yyyy", which leaves "MMM d". The full pattern
    // is kept under the year key.
    replacementData.put(GenericKey.DATE_FORMAT_NO_YEAR.getKeyValue(), fullDateFormat.replaceAll("\\W?[Yy,]+\\W?", ""));
    replacementData.put(GenericKey.DATE_FORMAT_YEAR.getKeyValue(), fullDateFormat);
    // The time pattern also uses the medium style and the same cast, so it has the same
    // requirement on the returned format type.
    replacementData.put(GenericKey.TIME_FORMAT.getKeyValue(), ((SimpleDateFormat) SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM, currentLocale))
        .toPattern());
  }

  /**
   * Creates random underscore-prefixed URL stubs for the activity history and open tasks views,
   * and stores the first and second stub.
   */
  private void generateDashboardUrlStubs() {
    final int numStubsToGenerate = 2;
    List<String> urlStubs = new ArrayList<String>(numStubsToGenerate);
    // SecureRandom supplies the bytes; each stub encodes 4 random bytes with the URL-safe Base64
    // encoder, so the text after "_" uses only URL-safe characters.
    final Random random = new SecureRandom();
    for (int i = 0; i < numStubsToGenerate; ++i) {
      byte[] bytes = new byte[4];
      random.nextBytes(bytes);
      Base64UrlSafe encoder = new Base64UrlSafe();
      final String candidateStub = "_" + encoder.encode(bytes);
      // A candidate equal to one already in the list is not added, so the list holds distinct
      // stubs.
      if (!urlStubs.contains(candidateStub)) {
        urlStubs.add(candidateStub);
      }
    }
    replacementData.put(GenericKey.RECORD_ACTIVITY_HISTORY_URL_STUB.getKeyValue(), urlStubs.get(0));
    replacementData.put(GenericKey.RECORD_OPEN_TASKS_URL_STUB.getKeyValue(), urlStubs.get(1));
  }

  private void generateReportUrlStub() {
    // Stores the stub produced by the injected generator, which is responsible for its uniqueness.
    replacementData.put(GenericKey.REPORT_URL_STUB.getKeyValue(), reportUrlStubGenerator.generateUniqueUrlStub());
  }

  /**
   * Gives each of the four related actions a new random UUID on every call; these keys have no
   * containsKey check, so values passed by the caller are replaced.
   */
  private void generateRelatedActionUUIDs() {
    replacementData.put(GenericKey.RELATED_ACTION_DELETE_RECORD_UUID.getKeyValue(), UUID.randomUUID().toString());
    replacementData.put(GenericKey.RELATED_ACTION_SEND_MESSAGE_UUID.getKeyValue(), UUID.randomUUID().toString());
    replacementData.put(GenericKey.RELATED_ACTION_SEND_TASK_UUID.getKeyValue(), UUID.randomUUID().toString());
    replacementData.put(GenericKey.RELATED_ACTION_UPDATE_RECORD_UUID.getKeyValue(), UUID.randomUUID().toString());
  }

  private void generateTempoNames(String appName, String recordSingularName, String recordPluralName, boolean hasReportUuid) {
    // Caps the feed name at 50 characters. A 60-character app name keeps its first 50, and a
    // 20-character name is kept whole.
    int feedNameLength = appName.length() > 50 ? 50 : appName.length();
    replacementData.put(GenericKey.FEED_NAME.getKeyValue(), appName.substring(0, feedNameLength));
    replacementData.put(GenericKey.FEED_DESC.getKeyValue(), "Feed for updates about " + recordPluralName);
    replacementData.put(GenericKey.RECORD_TYPE_SINGULAR_NAME.getKeyValue(), recordSingularName);
    // The escaped singular and plural forms double every double quote and are the ones referenced
    // by the ${...} arguments built in generateLocalizedValues.
    replacementData.put(GenericKey.RECORD_TYPE_SINGULAR_NAME_ESCAPED.getKeyValue(), recordSingularName.replace("\"", "\"\""));
    replacementData.put(GenericKey.RECORD_TYPE_PLURAL_NAME.getKeyValue(), recordPluralName);
    replacementData.put(GenericKey.RECORD_TYPE_PLURAL_NAME_ESCAPED.getKeyValue(), recordPluralName.replace("\"", "\"\""));
    replacementData.put(GenericKey.REPORT_NAME.getKeyValue(), recordPluralName);
    replacementData.put(GenericKey.REPORT_DESC.getKeyValue(), "Aggregated information and metrics on " + recordPluralName);
    // A new random report UUID is written only when the caller's map had none, so an existing
    // report keeps its identity.
    if (!hasReportUuid) {
      replacementData.put(GenericKey.REPORT_UUID.getKeyValue(), UUID.randomUUID().toString());
    }
  }

  private void generateButtonNames(String recordSingularName) {
    replacementData.put(GenericKey.RECORD_BUTTON_UPDATE.getKeyValue(), "Update " + recordSingularName);
  }

  /**
   * Gives each listed key a random UUID plus a role suffix, but only when replacementData has no
   * value for it yet. This covers values from the caller and values from an earlier call on this
   * instance.
   */
  private void generateDeterministicUuids() {
    setDeterministicUuid(GenericKey.MESSAGE_ATTACHMENTS_FOLDER_UUID.getKeyValue(), ATTACHMENT_FOLDER_UUID_SUFFIX);
    setDeterministicUuid(GenericKey.KNOWLEDGE_CENTER_UUID.getKeyValue(), KNOWLEDGE_CENTER_UUID_SUFFIX);
    setDeterministicUuid(ReservableKey.CONSTANT_ACTION_COMPLETED.getUuidKeyValue(), ACTION_COMPLETED_UUID_SUFFIX);
    setDeterministicUuid(ReservableKey.CONSTANT_ACTION_SKIPPED.getUuidKeyValue(), ACTION_SKIPPED_UUID_SUFFIX);
    setDeterministicUuid(ReservableKey.EXPRULE_FORMAT_NAME.getUuidKeyValue(), FORMAT_NAME_UUID_SUFFIX);
    setDeterministicUuid(ReservableKey.EXPRULE_GET_ONE_RECORD.getUuidKeyValue(), GET_ONE_RECORD_UUID_SUFFIX);
    setDeterministicUuid(ReservableKey.EXPRULE_MAKE_ACTIVITY_CDT.getUuidKeyValue(), MAKE_ACTIVITY_CDT_UUID_SUFFIX);
    setDeterministicUuid(ReservableKey.INTERFACE_TASK_FORM.getUuidKeyValue(), TASK_FORM_UUID_SUFFIX);
  }

  private void generateFolderStrings(String appNameSanitized, String prefix, String pluralRecordName) {
    // The knowledge center and temporary docs names use the sanitized app name, while the other
    // folder names use the prefix, e.g. prefix "CM" gives "CM Utility Rules".
    replacementData.put(GenericKey.KNOWLEDGE_CENTER_NAME.getKeyValue(), appNameSanitized + " Documents");
    replacementData.put(GenericKey.KNOWLEDGE_CENTER_DESC.getKeyValue(), "Record and message attachments for " + pluralRecordName);

    replacementData.put(GenericKey.FOLDER_MESSAGE_ATTACHEMENTS_DESC.getKeyValue(),
        "Folder to hold attachments for Tempo messages made through this application.");
    replacementData.put(GenericKey.FOLDER_MESSAGE_ATTACHEMENTS_NAME.getKeyValue(), prefix + " Message Attachments");

    replacementData.put(GenericKey.FOLDER_TEMPORARY_DOCS_DESC.getKeyValue(), "Temporary location for documents uploaded on a start form.");
    replacementData.put(GenericKey.FOLDER_TEMPORARY_DOCS_NAME.getKeyValue(), appNameSanitized + " Temporary Documents");

    replacementData.put(GenericKey.FOLDER_UTILITY_RULES_DESC.getKeyValue(), "Utility rules for data manipulation.");
    replacementData.put(GenericKey.FOLDER_UTILITY_RULES_NAME.getKeyValue(), prefix + " Utility Rules");
  }

  /**
   * Process model folder and report names; the folder description embeds the escaped app name,
   * e.g. "Process models for the Cases application".
   */
  private void generateProcessModelNames(String prefix, String appName, String pluralRecordName) {
    replacementData.put(GenericKey.PROCESS_FOLDER_NAME.getKeyValue(), prefix + " Models");
    replacementData.put(GenericKey.PROCESS_FOLDER_DESC.getKeyValue(), "Process models for the " + appName + " application");

    replacementData.put(GenericKey.PROCESS_REPORT_NAME.getKeyValue(), "Open Tasks for " + pluralRecordName);
    replacementData.put(GenericKey.PROCESS_REPORT_DESC.getKeyValue(), "A list of all unarchived tasks for " + pluralRecordName);
  }

  /**
   * Writes a name and description pair for each constant. Names are the prefix joined by "_" to a
   * fixed upper-case suffix, e.g. prefix "CM" gives "CM_RECORD_ACTION_CREATE".
   */
  private void generateConstantNames(String prefix, String appName, String recordSingularConstantName) {
    replacementData.put(ReservableKey.CONSTANT_ACTION_COMPLETED.getDescKeyValue(), "'Task completed' action type in record activity history.");
    replacementData.put(ReservableKey.CONSTANT_ACTION_COMPLETED.getNameKeyValue(), prefix + "_RECORD_ACTION_COMPLETED_TASK");
    replacementData.put(ReservableKey.CONSTANT_ACTION_CREATE.getDescKeyValue(), "'Record created' action type in record activity history.");
    replacementData.put(ReservableKey.CONSTANT_ACTION_CREATE.getNameKeyValue(), prefix + "_RECORD_ACTION_CREATE");
    replacementData.put(ReservableKey.CONSTANT_ACTION_SEND_MESSAGE.getDescKeyValue(), "'Send message' action type in record activity history.");
    replacementData.put(ReservableKey.CONSTANT_ACTION_SEND_MESSAGE.getNameKeyValue(), prefix + "_RECORD_ACTION_SEND_MESSAGE");
    replacementData.put(ReservableKey.CONSTANT_ACTION_SENT.getDescKeyValue(), "'Task sent' action type in record activity history.");
    replacementData.put(ReservableKey.CONSTANT_ACTION_SENT.getNameKeyValue(), prefix + "_RECORD_ACTION_SENT_TASK");
    replacementData.put(ReservableKey.CONSTANT_ACTION_SKIPPED.getDescKeyValue(), "'Skipped task' action type in record activity history.");
    replacementData.put(ReservableKey.CONSTANT_ACTION_SKIPPED.getNameKeyValue(), prefix + "_RECORD_ACTION_SKIPPED_TASK");
    replacementData.put(ReservableKey.CONSTANT_ACTION_UPDATE.getDescKeyValue(), "'Update record' action type in record activity history.");
    replacementData.put(ReservableKey.CONSTANT_ACTION_UPDATE.getNameKeyValue(), prefix + "_RECORD_ACTION_UPDATE");
    replacementData.put(ReservableKey.CONSTANT_KNOWLEDGE_CENTER.getDescKeyValue(), "Knowledge center for " + appName);
    replacementData.put(ReservableKey.CONSTANT_KNOWLEDGE_CENTER.getNameKeyValue(), prefix + "_KNOWLEDGE_CENTER");
    // The record type constant gets an empty description, unlike the other constants.
    replacementData.put(ReservableKey.CONSTANT_RECORD_TYPE.getDescKeyValue(), "");
    // Uses the constant-case record name, so prefix "CM" and name "SUPPORT_CASE" give
    // "CM_SUPPORT_CASE_RECORD_TYPE".
    replacementData.put(ReservableKey.CONSTANT_RECORD_TYPE.getNameKeyValue(), prefix + "_" + recordSingularConstantName + "_RECORD_TYPE");
    replacementData.put(ReservableKey.CONSTANT_TEMPORARY_DOCS_FOLDER.getDescKeyValue(), "Temporary documents folder for the " + appName);
    replacementData.put(ReservableKey.CONSTANT_TEMPORARY_DOCS_FOLDER.getNameKeyValue(), prefix + "_TEMPORARY_DOCUMENTS_FOLDER");
    replacementData.put(ReservableKey.CONSTANT_GROUP.getDescKeyValue(), "Users who can create, update, and send tasks from all records.");
    replacementData.put(ReservableKey.CONSTANT_GROUP.getNameKeyValue(), prefix + "_COLLABORATORS_GROUP");
    replacementData.put(ReservableKey.CONSTANT_MESSAGE_ATTACHMENTS_FOLDER.getDescKeyValue(), "Folder for message attachments made through this application.");
    replacementData.put(ReservableKey.CONSTANT_MESSAGE_ATTACHMENTS_FOLDER.getNameKeyValue(), prefix + "_MESSAGE_ATTACHMENTS_FOLDER");
    replacementData.put(ReservableKey.CONSTANT_PROCESS_REPORT.getDescKeyValue(), "Constant for the process report backing the Open Tasks record view.");
    replacementData.put(ReservableKey.CONSTANT_PROCESS_REPORT.getNameKeyValue(), prefix + "_OPEN_TASKS_REPORT");
    replacementData.put(ReservableKey.CONSTANT_SEND_TASK_MODEL.getDescKeyValue(), "Constant for the tasking process model.");
    replacementData.put(ReservableKey.CONSTANT_SEND_TASK_MODEL.getNameKeyValue(), prefix + "_SEND_TASK_MODEL");
  }

  /**
   * Writes interface names and descriptions. Names that depend on the record use the title-cased
   * forms, e.g. prefix "CM" and "SupportCase" give "CM_DeleteSupportCaseEntry" and
   * "CM_SupportCaseDetails".
   */
  private void generateInterfaceNames(final String prefix, final String recordSingularName, final String recordPluralName,
      final String pascalCasedName, final String pascalCasedPluralName) {
    replacementData.put(GenericKey.GRID_DOCUMENT_EMPTY_MESSAGE.getKeyValue(), "No documents have been uploaded.");

    replacementData.put(ReservableKey.INTERFACE_ACTIVITY_HISTORY.getDescKeyValue(), "Grid showing details of a record's activity history.");
    replacementData.put(ReservableKey.INTERFACE_ACTIVITY_HISTORY.getNameKeyValue(), prefix + "_ActivityHistoryGrid");

    replacementData.put(ReservableKey.INTERFACE_ATTACHMENTS_GRID.getDescKeyValue(), "Grid of attachments for a record.");
    replacementData.put(ReservableKey.INTERFACE_ATTACHMENTS_GRID.getNameKeyValue(), prefix + "_AttachmentsGrid");

    replacementData.put(ReservableKey.INTERFACE_CHOOSE_PRIORITY_ICON.getDescKeyValue(), "Given a Priority value, returns the appropriate icon for "
        + "display.");
    replacementData.put(ReservableKey.INTERFACE_CHOOSE_PRIORITY_ICON.getNameKeyValue(), prefix + "_GetIconForPriority");

    replacementData.put(ReservableKey.INTERFACE_DELETE_ENTRY.getDescKeyValue(), "Interface to delete a " + recordSingularName);
    replacementData.put(ReservableKey.INTERFACE_DELETE_ENTRY.getNameKeyValue(), prefix + "_Delete" + pascalCasedName + "Entry");

    replacementData.put(ReservableKey.INTERFACE_GRID_FILTERS.getDescKeyValue(), "Returns a rich text field representing the filters applied to a grid, "
        + "along with a link for clearing them.");
    replacementData.put(ReservableKey.INTERFACE_GRID_FILTERS.getNameKeyValue(), prefix + "_GridFilters");

    replacementData.put(ReservableKey.INTERFACE_MAIN
        .getDescKeyValue(), "\"Base\" interface module, with all the basic fields of the record. Used by the record dashboard, create/update, and task forms.");
    replacementData.put(ReservableKey.INTERFACE_MAIN.getNameKeyValue(), prefix + "_" + pascalCasedName + "Details");

    replacementData.put(ReservableKey.INTERFACE_OPEN_TASKS.getDescKeyValue(), "Interface to back the Open Tasks record view.");
    replacementData.put(ReservableKey.INTERFACE_OPEN_TASKS.getNameKeyValue(), prefix + "_OpenTasksGrid");

    replacementData.put(ReservableKey.INTERFACE_RECORD_CREATEUPDATE.getDescKeyValue(), "Interface for creating and updating " + recordPluralName);
    replacementData.put(ReservableKey.INTERFACE_RECORD_CREATEUPDATE.getNameKeyValue(), prefix + "_CreateUpdate" + pascalCasedName);

    replacementData.put(ReservableKey.INTERFACE_RECORD_DASHBOARD.getDescKeyValue(), "Record dashboard for " + recordPluralName);
    replacementData.put(ReservableKey.INTERFACE_RECORD_DASHBOARD.getNameKeyValue(), prefix + "_" + pascalCasedName + "Dashboard");

    replacementData.put(ReservableKey.INTERFACE_RECORD_LINK.getDescKeyValue(), "Returns a user record link to the passed username, or null if the current "
        + "user doesn't have permission to see the user for the passed username");
    replacementData.put(ReservableKey.INTERFACE_RECORD_LINK.getNameKeyValue(), prefix + "_UserRecordLink");

    replacementData.put(ReservableKey.INTERFACE_REPORT.getDescKeyValue(), "Report on all " + recordPluralName);
    // The report interface uses the title-cased plural name, so "SupportCases" gives
    // "CM_AllSupportCases".
    replacementData.put(ReservableKey.INTERFACE_REPORT.getNameKeyValue(), prefix + "_All" + pascalCasedPluralName);

    replacementData.put(ReservableKey.INTERFACE_SEND_MESSAGE_FORM.getDescKeyValue(), "Interface to make a post from a " + recordSingularName);
    replacementData.put(ReservableKey.INTERFACE_SEND_MESSAGE_FORM.getNameKeyValue(), prefix + "_SendMessage");

    replacementData.put(ReservableKey.INTERFACE_SEND_TASK.getDescKeyValue(), "Interface to send an ad-hoc task from a record.");
    replacementData.put(ReservableKey.INTERFACE_SEND_TASK.getNameKeyValue(), prefix + "_SendTask");

    replacementData.put(ReservableKey.INTERFACE_TASK_FORM.getDescKeyValue(), "Form for ad-hoc tasks sent from " + recordSingularName + " records");
    replacementData.put(ReservableKey.INTERFACE_TASK_FORM.getNameKeyValue(), prefix + "_TaskForm");

    replacementData
        .put(
            ReservableKey.INTERFACE_TASK_GRID_COL.getDescKeyValue(),
            "Generates a single column dynamically for use in the Open Tasks record view. Dynamic generation lets changes to the process report be reflected"
                + " instantly without needing to reconfigure the SAIL interface.");
    replacementData.put(ReservableKey.INTERFACE_TASK_GRID_COL.getNameKeyValue(), prefix + "_TaskGridColumn");
  }

  /**
   * Reads the priority labels by position. The list must have at least three facades, and the
   * third must have at least four configs, taken in low, medium, high, critical order. Shorter
   * lists throw IndexOutOfBoundsException.
   */
  private void generatePriorityStrings(final List<QuickAppFieldFacade> facades) {
    // Index 2 selects the third facade; the code assumes the context puts the priority field
    // there.
    List<QuickAppFieldConfig> priorityConfigs = facades.get(2).getConfigs();
    replacementData.put(GenericKey.PRIORITY_LOW.getKeyValue(), priorityConfigs.get(0).getData());
    replacementData.put(GenericKey.PRIORITY_MEDIUM.getKeyValue(), priorityConfigs.get(1).getData());
    replacementData.put(GenericKey.PRIORITY_HIGH.getKeyValue(), priorityConfigs.get(2).getData());
    replacementData.put(GenericKey.PRIORITY_CRITICAL.getKeyValue(), priorityConfigs.get(3).getData());
  }

  /**
   * Names for expression rules, mostly the prefix plus a fixed suffix; only the get-one-record
   * rule includes the record name, e.g. "CM_GetSupportCaseById".
   */
  private void generateExprRuleNames(final String prefix, final String pascalCasedName) {
    replacementData.put(ReservableKey.EXPRULE_ALL_CREATION_MONTHS.getNameKeyValue(), prefix + "_GetAllCreationMonths");
    replacementData.put(ReservableKey.EXPRULE_ATTACHMENTS_GRID_ROW.getNameKeyValue(), prefix + "_AttachmentsGridRow");
    replacementData.put(ReservableKey.EXPRULE_CDT_DIFF.getNameKeyValue(), prefix + "_GetCDTFieldDiff");
    replacementData.put(ReservableKey.EXPRULE_CHART_SERIES.getNameKeyValue(), prefix + "_CreateChartSeries");
    replacementData.put(ReservableKey.EXPRULE_COUNT_OCCURENCES.getNameKeyValue(), prefix + "_CountOccurrencesInArray");
    replacementData.put(ReservableKey.EXPRULE_CREATED_BY_FILTER.getNameKeyValue(), prefix + "_CreatedByFilter");
    replacementData.put(ReservableKey.EXPRULE_DOCUMENT_NAME.getNameKeyValue(), prefix + "_DocumentName");
    replacementData.put(ReservableKey.EXPRULE_FORMAT_DATE.getNameKeyValue(), prefix + "_FriendlyFormatDate");
    replacementData.put(ReservableKey.EXPRULE_FORMAT_NAME.getNameKeyValue(), prefix + "_FormatName");
    replacementData.put(ReservableKey.EXPRULE_FORMAT_NESTED_MULT.getNameKeyValue(), prefix + "_FormatMultipleChild");
    replacementData.put(ReservableKey.EXPRULE_FORMAT_STATUS_DISPLAY.getNameKeyValue(), prefix + "_FormatStatusDisplay");
    replacementData.put(ReservableKey.EXPRULE_GET_MONTH_RANGE.getNameKeyValue(), prefix + "_GetMonthRange");
    replacementData.put(ReservableKey.EXPRULE_GET_MONTH_YEAR.getNameKeyValue(), prefix + "_GetYearDashMonth");
    replacementData.put(ReservableKey.EXPRULE_GET_ONE_RECORD.getNameKeyValue(), prefix + "_Get" + pascalCasedName + "ById");
    replacementData.put(ReservableKey.EXPRULE_REMOVE_INACTIVE_VALUES.getNameKeyValue(), prefix + "_RemoveInactiveValues");
    replacementData.put(ReservableKey.EXPRULE_MAKE_ACTIVITY_CDT.getNameKeyValue(), prefix + "_CreateActivityCDT");
    replacementData.put(ReservableKey.EXPRULE_RECORD_FILTER.getNameKeyValue(), prefix + "_RecordFilter");
    replacementData.put(ReservableKey.EXPRULE_RECORD_FILTER_COUNTS.getNameKeyValue(), prefix + "_RecordFilterCounts");
    replacementData.put(ReservableKey.EXPRULE_UPDATE_MESSAGE.getNameKeyValue(), prefix + "_DetailsForActivityHistoryEntry");

  }

  /**
   * Descriptions for the same rules named in generateExprRuleNames; only the get-one-record
   * description includes the record name.
   */
  private void generateExprRuleDescs(final String recordSingularName) {
    replacementData.put(ReservableKey.EXPRULE_ALL_CREATION_MONTHS.getDescKeyValue(), "Return a formatted dictionary of the last six months and how many "
        + "records were created in each of those months.");
    replacementData.put(ReservableKey.EXPRULE_ATTACHMENTS_GRID_ROW.getDescKeyValue(), "Single row of the Attachments grid.");
    replacementData.put(ReservableKey.EXPRULE_CDT_DIFF.getDescKeyValue(), "Given two CDTs and a field name, returns empty string if the field is the "
        + "same between the CDTs, and returns the change if they are different.");
    replacementData.put(ReservableKey.EXPRULE_CHART_SERIES.getDescKeyValue(),
        "Helper rule to apply over with the contents of a datasubset to create a chart series.");
    replacementData.put(ReservableKey.EXPRULE_COUNT_OCCURENCES.getDescKeyValue(), "Returns a single dictionary with a month and how many times that month"
        + " appears in the array of record creation months. This dictionary effectively represents how many records were created that month.");
    replacementData.put(ReservableKey.EXPRULE_CREATED_BY_FILTER.getDescKeyValue(), "Returns a list of facet options to use with a!facet(), one for each "
        + "user.");
    replacementData.put(ReservableKey.EXPRULE_DOCUMENT_NAME.getDescKeyValue(), "Gets a document's name and extension to display both together.");
    replacementData.put(ReservableKey.EXPRULE_FORMAT_DATE.getDescKeyValue(), "Takes a date-time a returns a different format based on how long ago it is."
        + " If it's today, only show the time. If it's this year sometime, only show the day and month. If it's longer ago than that, show day, month, and"
        + " year.");
    replacementData.put(ReservableKey.EXPRULE_FORMAT_NAME.getDescKeyValue(), "Given a username, returns the display name in a formatted string.");
    replacementData.put(ReservableKey.EXPRULE_FORMAT_NESTED_MULT.getDescKeyValue(),
        "Tostring function for a multiple child field of a CDT, for reporting purposes.");
    replacementData.put(ReservableKey.EXPRULE_FORMAT_STATUS_DISPLAY.getDescKeyValue(),
        "Helper rule to format the Status column of an interface using data from a process report.");
    replacementData.put(ReservableKey.EXPRULE_GET_MONTH_RANGE.getDescKeyValue(),
        "Displays month-year for a certain interval of months. Pass 1 as the startIndex to return the current month.");
    replacementData.put(ReservableKey.EXPRULE_GET_MONTH_YEAR.getDescKeyValue(), "Display month for a date as 2014-1.");
    replacementData.put(ReservableKey.EXPRULE_GET_ONE_RECORD.getDescKeyValue(), "Returns the " + recordSingularName + " that matches the passed id");
    replacementData.put(ReservableKey.EXPRULE_REMOVE_INACTIVE_VALUES.getDescKeyValue(), "Takes a list of CDTs and returns all of the inactive values except "
        + "the ones specified.");
    replacementData.put(ReservableKey.EXPRULE_MAKE_ACTIVITY_CDT.getDescKeyValue(), "Constructs the activity CDT based on inputs.");
    replacementData.put(ReservableKey.EXPRULE_RECORD_FILTER.getDescKeyValue(), "Returns a list of facet options to use with a!facet(). Only works with "
        + "lookup CDTs that have a \"value\" field.");
    replacementData.put(ReservableKey.EXPRULE_RECORD_FILTER_COUNTS.getDescKeyValue(), "Sorts the list of record counts to be used with user filters.");
    replacementData.put(ReservableKey.EXPRULE_UPDATE_MESSAGE.getDescKeyValue(),
        "Given an old and new values of a CDT, returns a string message representing the changes.");
  }

  /**
   * Adds the localized strings, both plain and parameterized, to the replacementData
   */
  private void generateLocalizedValues() {
    // Copies each plain translatable string from the bundle unchanged, with the key value used
    // both as the map key and as the bundle key.
    for (final SimpleTranslatableKey templateKey : SimpleTranslatableKey.values()) {
      final String key = templateKey.getKeyValue();
      replacementData.put(key, BundleUtils.getText(templateKeyResources, key));
    }
    // Each argument array holds ${key} references instead of actual names, so the formatted
    // strings point at other entries in this map. These arrays are shared by several keys below.
    String[] singularRecordNameEscaped = new String[] { "${" + GenericKey.RECORD_TYPE_SINGULAR_NAME_ESCAPED.getKeyValue() + "}" };
    String[] singularRecordNameSanitized = new String[] { "${" + GenericKey.RECORD_TYPE_SINGULAR_NAME_SANITIZED.getKeyValue() + "}" };
    // Builds an expression that calls the get-one-record rule through its UUID reference with
    // ri!recordId and reads the field named by TITLE_FIELD_NAME. Its shape is
    // #"${uuidKey}"(ri!recordId).${titleKey}.
    String[] oneRecord = new String[] { "#\"${" + ReservableKey.EXPRULE_GET_ONE_RECORD.getUuidKeyValue() + "}\"(ri!recordId).${"
        + GenericKey.TITLE_FIELD_NAME.getKeyValue() + "}" };
    String[] pluralRecordNameEscaped = new String[] { "${" + GenericKey.RECORD_TYPE_PLURAL_NAME_ESCAPED.getKeyValue() + "}" };
    // The argument is an expression fragment that applies the document-name rule to each of
    // ri!newDocs and joins the results with ", ".
    addReplacementData(ParameterizedTranslatableKey.ACTIVITY_HISTORY_ATTACHED_FILES, new String[] { "joinarray(apply(#\"${"
        + ReservableKey.EXPRULE_DOCUMENT_NAME.getUuidKeyValue() + "}\", ri!newDocs), \", \")" });
    addReplacementData(ParameterizedTranslatableKey.ACTIVITY_HISTORY_ATTACHMENT, new String[] { "#\"${" + ReservableKey.EXPRULE_DOCUMENT_NAME.getUuidKeyValue()
        + "}\"(ri!attachment)" });
    addReplacementData(ParameterizedTranslatableKey.ACTIVITY_HISTORY_DELETED_FILES, new String[] { "joinarray(apply(#\"${"
        + ReservableKey.EXPRULE_DOCUMENT_NAME.getUuidKeyValue() + "}\", ri!deletedDocs), \", \")" });
    addReplacementData(ParameterizedTranslatableKey.ACTIVITY_HISTORY_COMMENTS, new String[] { "ri!comments" });
    addReplacementData(ParameterizedTranslatableKey.ACTIVITY_HISTORY_DEADLINE, new String[] { "ri!taskDeadline" });
    addReplacementData(ParameterizedTranslatableKey.ACTIVITY_HISTORY_DETAILS, new String[] { "ri!taskDetails" });
    addReplacementData(ParameterizedTranslatableKey.ACTIVITY_HISTORY_FROM_USER, new String[] { "#\"${" + ReservableKey.EXPRULE_FORMAT_NAME.getUuidKeyValue()
        + "}\"(ri!taskAssigner)" });
    addReplacementData(ParameterizedTranslatableKey.ACTIVITY_HISTORY_TO, new String[] { "#\"${" + ReservableKey.EXPRULE_FORMAT_NAME.getUuidKeyValue()
        + "}\"(ri!taskAssignee)" });
    addReplacementData(ParameterizedTranslatableKey.ACTIVITY_HISTORY_MESSAGE, new String[] { "ri!message" });
    addReplacementData(ParameterizedTranslatableKey.CREATE_RECORD_HEADER, singularRecordNameEscaped);
    addReplacementData(ParameterizedTranslatableKey.CREATE_RECORD_SUBMIT, singularRecordNameEscaped);
    addReplacementData(ParameterizedTranslatableKey.DELETE_HEADER, new String[] { "ri!record.${" + GenericKey.TITLE_FIELD_NAME.getKeyValue() + "}" });
    addReplacementData(ParameterizedTranslatableKey.PROCESS_MODEL_CREATE_NAME, singularRecordNameSanitized);
    // Supplies three arguments, for {0}, {1} and {2} of the bundle text: the quoted escaped
    // singular name, the record title looked up through pv!recordId, and the formatted name of
    // pp!initiator.
    addReplacementData(ParameterizedTranslatableKey.PROCESS_MODEL_COMPLETE_TASK, new String[] { "\"${"
        + GenericKey.RECORD_TYPE_SINGULAR_NAME_ESCAPED.getKeyValue() + "}\"",
        "#\"${" + ReservableKey.EXPRULE_GET_ONE_RECORD.getUuidKeyValue() + "}\"(pv!recordId).${" + GenericKey.TITLE_FIELD_NAME.getKeyValue() + "}",
        "#\"${" + ReservableKey.EXPRULE_FORMAT_NAME.getUuidKeyValue() + "}\"(pp!initiator)" });
    addReplacementData(ParameterizedTranslatableKey.PROCESS_MODEL_DELETE_NAME, singularRecordNameSanitized);
    addReplacementData(ParameterizedTranslatableKey.PROCESS_MODEL_UPDATE_NAME, singularRecordNameSanitized);
    addReplacementData(ParameterizedTranslatableKey.RECORDS_EMPTY_MESSAGE, new String[] { "${" + GenericKey.RECORD_TYPE_PLURAL_NAME_ESCAPED.getKeyValue()
        + "}" });
    addReplacementData(ParameterizedTranslatableKey.SEND_MESSAGE_HEADER, oneRecord);
    addReplacementData(ParameterizedTranslatableKey.SEND_MESSAGE_MESSAGE_VALIDATION, new String[] { "len(ri!message)" });
    addReplacementData(ParameterizedTranslatableKey.SEND_TASK_CONFIRMATION, new String[] { "${" + GenericKey.APPLICATION_NAME_ESCAPED.getKeyValue() + "}" });
    addReplacementData(ParameterizedTranslatableKey.SEND_TASK_DESCRIPTION_VALIDATION, new String[] { "len(ri!taskDetails)" });
    addReplacementData(ParameterizedTranslatableKey.SEND_TASK_HEADER, oneRecord);
    addReplacementData(ParameterizedTranslatableKey.TASK_COMMENTS_VALIDATION, new String[] { "len(ri!comments)" });
    addReplacementData(ParameterizedTranslatableKey.TASK_HEADER, new String[] { "local!record.${" + GenericKey.TITLE_FIELD_NAME.getKeyValue() + "}" });
    addReplacementData(ParameterizedTranslatableKey.UPDATE_RECORD, singularRecordNameEscaped);

    // Grid filter and report strings use the same formatting path; they are split into separate
    // methods that run after the main list.
    generateLocalized_interface_gridFilters();
    generateLocalizedReportValues(singularRecordNameEscaped, pluralRecordNameEscaped);
  }

  private void generateLocalized_interface_gridFilters() {
    // The argument applies the month-year rule to eomonth(today(), ri!creationTime), so the label
    // shows the month of the record's creation time.
    addReplacementData(ParameterizedTranslatableKey.CREATED_IN_WITH_COLON, new String[] { "#\"${" + ReservableKey.EXPRULE_GET_MONTH_YEAR.getUuidKeyValue()
        + "}\"(eomonth(today(),ri!creationTime))" });
    addReplacementData(ParameterizedTranslatableKey.CREATOR_WITH_COLON, new String[] { "#\"${" + ReservableKey.EXPRULE_FORMAT_NAME.getUuidKeyValue()
        + "}\"(ri!creator)" });
    addReplacementData(ParameterizedTranslatableKey.PRIORITY_WITH_COLON, new String[] { "ri!priority" });
    addReplacementData(ParameterizedTranslatableKey.STATUS_WITH_COLON, new String[] { "ri!status" });
  }

  /**
   * Report labels receive the escaped singular or plural reference arrays built in
   * generateLocalizedValues; only the empty chart title wraps its reference in double quotes.
   */
  private void generateLocalizedReportValues(String[] singularRecordName, String[] pluralRecordName) {
    addReplacementData(ParameterizedTranslatableKey.REPORT_COUNT_LABEL, singularRecordName);
    addReplacementData(ParameterizedTranslatableKey.REPORT_CREATED_LABEL, pluralRecordName);
    addReplacementData(ParameterizedTranslatableKey.REPORT_DETAILS_LABEL, singularRecordName);
    addReplacementData(ParameterizedTranslatableKey.REPORT_EMPTY_CHART_TITLE, new String[] { "\"${" + GenericKey.RECORD_TYPE_PLURAL_NAME_ESCAPED.getKeyValue()
        + "}\"" });
    addReplacementData(ParameterizedTranslatableKey.REPORT_EMPTY_GRID_MESSAGE, pluralRecordName);
    addReplacementData(ParameterizedTranslatableKey.REPORT_FILTER_BY_PRIORITY_LABEL, pluralRecordName);
    addReplacementData(ParameterizedTranslatableKey.REPORT_FILTER_BY_STATUS_LABEL, pluralRecordName);
    addReplacementData(ParameterizedTranslatableKey.REPORT_FILTER_RECENT_BY_MONTH_LABEL, pluralRecordName);
    addReplacementData(ParameterizedTranslatableKey.REPORT_FILTER_TOP_CREATORS_LABEL, singularRecordName);
    addReplacementData(ParameterizedTranslatableKey.REPORT_STATISTICS_LABEL, singularRecordName);
  }

  /**
   * The name says deterministic, but the value is UUID.randomUUID() plus the suffix, written only
   * when the key is absent. Repeated calls keep the first value stored, and a value the caller
   * supplied is never replaced.
   */
  private void setDeterministicUuid(String key, String uuidSuffix) {
    if (!replacementData.containsKey(key)) {
      String deterministicUuid = UUID.randomUUID() + uuidSuffix;
      replacementData.put(key, deterministicUuid);
    }
  }

  /**
   * Looks up the bundle text for the key and, when arguments are given, formats them into its {0},
   * {1}, ... placeholders. For example, "Create {0}" with one argument ${name} gives "Create
   * ${name}".
   */
  private void addReplacementData(ParameterizedTranslatableKey parameterizedKey, String[] options) {
    final String key = parameterizedKey.getKeyValue();
    final String value = BundleUtils.getText(templateKeyResources, key);

    // A null or empty argument array stores the bundle text as is, so any {n} placeholders in it
    // remain unformatted.
    if (options != null && options.length > 0) {
      // Keys whose needsQuotes is true use SailMessageFormat; the others use
      // java.text.MessageFormat, which treats single quotes in the bundle text as escape
      // characters.
      final Format formatter = parameterizedKey.needsQuotes() ? new SailMessageFormat(value) : new MessageFormat(value);
      replacementData.put(key, formatter.format(options));
    } else {
      replacementData.put(key, value);
    }
  }

  /**
   * Replaces each "${" with "$${". For example, "Cost ${x}" becomes "Cost $${x}", so user text
   * differs from the ${key} references the generated values use.
   */
  private static String escapeSail(String sailText) {
    return sailText.replace("${", "$${");
  }
}
