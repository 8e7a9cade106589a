/*
 * Groups the string keys used by the quick apps management templates into four enums. Each
 * constant holds one fixed key string that getKeyValue returns unchanged. ReservableKey also
 * builds name, description and uuid keys at call time by adding a suffix to its key, and
 * ParameterizedTranslatableKey pairs each key with a fixed needsQuotes flag. The constants are set
 * when each enum loads and never change, so calls can come in any order and nothing is shared
 * between callers.
 */
package com.torneno.object.quickapps;

/**
  The intent of this class is to collect all the keys used in the quick apps management templates in one
  location, organized into one of four enums.
 */
public class TemplateKeys {

  /**
    Keys whose name, description and uuid keys are derived by appending a suffix to the key value.
   */
  public enum ReservableKey {

    // Constant keys
    CONSTANT_ACTION_COMPLETED("constant_actionCompleted"),
    CONSTANT_ACTION_CREATE("constant_actionCreate"),
    CONSTANT_ACTION_SEND_MESSAGE("constant_actionSendMessage"),
    CONSTANT_ACTION_SENT("constant_actionSent"),
    CONSTANT_ACTION_SKIPPED("constant_actionSkipped"),
    CONSTANT_ACTION_UPDATE("constant_actionUpdate"),
    CONSTANT_GROUP("constant_group"),
    /**
     * The key here is the short form "constant_kc", and the derived keys build on that text, so
     * getUuidKeyValue gives "constant_kc_uuid", not a name spelled out from the constant.
     */
    CONSTANT_KNOWLEDGE_CENTER("constant_kc"),
    CONSTANT_MESSAGE_ATTACHMENTS_FOLDER("constant_messageAttachmentsFolder"),
    CONSTANT_RECORD_TYPE("constant_mainRecordType"),
    CONSTANT_SEND_TASK_MODEL("constant_sendTaskModel"),
    CONSTANT_TEMPORARY_DOCS_FOLDER("constant_tempDocs"),
    CONSTANT_PROCESS_REPORT("constant_processReport"),

    // Expression Rules keys
    EXPRULE_ALL_CREATION_MONTHS("expRule_allCreationMonths"),
    EXPRULE_ATTACHMENTS_GRID_ROW("expRule_attachmentsGridRow"),
    EXPRULE_CDT_DIFF("expRule_cdtDiff"),
    EXPRULE_CHART_SERIES("expRule_chartSeries"),
    EXPRULE_COUNT_OCCURENCES("expRule_countOccurences"),
    EXPRULE_CREATED_BY_FILTER("expRule_createdByFilter"),
    EXPRULE_DOCUMENT_NAME("expRule_documentName"),
    /**
     * Constant names do not always match their key text word for word (FORMAT_DATE gives
     * "expRule_dateFormat"), so to find where a key is used, search by its string value, not by
     * the constant name.
     */
    EXPRULE_FORMAT_DATE("expRule_dateFormat"),
    EXPRULE_FORMAT_NAME("expRule_formatName"),
    EXPRULE_GET_ONE_RECORD("expRule_getOneRecord"),
    EXPRULE_GET_MONTH_YEAR("expRule_getMonthYear"),
    EXPRULE_GET_MONTH_RANGE("expRule_getMonthRange"),
    EXPRULE_REMOVE_INACTIVE_VALUES("expRule_removeInactiveValues"),
    EXPRULE_FORMAT_NESTED_MULT("expRule_formatNestedMultiple"),
    EXPRULE_FORMAT_STATUS_DISPLAY("expRule_formatStatusDisplay"),
    EXPRULE_MAKE_ACTIVITY_CDT("expRule_makeActivityCDT"),
    EXPRULE_RECORD_FILTER("expRule_recordFilter"),
    EXPRULE_RECORD_FILTER_COUNTS("expRule_recordFilterCounts"),
    EXPRULE_UPDATE_MESSAGE("expRule_updateMessage"),

    // Interface keys
    INTERFACE_ACTIVITY_HISTORY("interface_activityHistory"),
    INTERFACE_ATTACHMENTS_GRID("interface_attachmentsGrid"),
    INTERFACE_CHOOSE_PRIORITY_ICON("interface_choosePriorityIcon"),
    INTERFACE_DELETE_ENTRY("interface_deleteEntry"),
    INTERFACE_GRID_FILTERS("interface_gridFilters"),
    INTERFACE_TASK_FORM("interface_taskForm"),
    /**
     * The key ends in upper case, and the derived keys keep that case, e.g. "interface_MAIN_name"
     * and "interface_MAIN_uuid".
     */
    INTERFACE_MAIN("interface_MAIN"),
    INTERFACE_OPEN_TASKS("interface_openTasks"),
    INTERFACE_TASK_GRID_COL("interface_taskGridColumn"),
    INTERFACE_RECORD_CREATEUPDATE("interface_createUpdateRecord"),
    INTERFACE_RECORD_DASHBOARD("interface_recordDashboard"),
    INTERFACE_RECORD_LINK("interface_recordLink"),
    INTERFACE_REPORT("interface_report"),
    INTERFACE_SEND_MESSAGE_FORM("interface_sendMessageForm"),
    /**
     * The semicolon closes the constant list; a new key goes before it, with a comma after the
     * constant above it.
     */
    INTERFACE_SEND_TASK("interface_sendTask");

    /**
     * The base key from which getNameKeyValue, getDescKeyValue and getUuidKeyValue build their
     * results; the derived strings are not stored and are rebuilt on each call.
     */
    private final String keyValue;

    private ReservableKey(String keyValue) {
      this.keyValue = keyValue;
    }

    /**
     * Returns the base key with no suffix, e.g. "constant_group" for CONSTANT_GROUP.
     */
    public String getKeyValue() {
      return keyValue;
    }

    /**
     * Appends "_name" to the base key, e.g. CONSTANT_SEND_TASK_MODEL gives
     * "constant_sendTaskModel_name"; each call concatenates afresh, so it returns equal but
     * possibly distinct String objects.
     */
    public String getNameKeyValue() {
      return keyValue + "_name";
    }

    /**
     * Appends "_desc" to the base key, e.g. EXPRULE_CDT_DIFF gives "expRule_cdtDiff_desc".
     */
    public String getDescKeyValue() {
      return keyValue + "_desc";
    }

    /**
     * Appends "_uuid" to the base key, e.g. INTERFACE_REPORT gives "interface_report_uuid".
     */
    public String getUuidKeyValue() {
      return keyValue + "_uuid";
    }
  }

  /**
    Keys for translatable strings.
   */
  public enum SimpleTranslatableKey {
    /**
     * Unlike ReservableKey, these keys have no derived forms: the one string passed to the
     * constructor is the whole key.
     */
    ACTION("action"),
    ACTION_COMPLETED("action_completed"),
    ACTION_CREATED("action_created"),
    ACTION_SENT_MESSAGE("action_sentMessage"),
    ACTION_SENT_TASK("action_sentTask"),
    ACTION_SKIPPED("action_skipped"),
    ACTION_UPDATE("action_update"),
    ACTIVITY_HISTORY_CREATED_ON("activityHistory_createdOn"),
    ACTIVITY_HISTORY_HEADER("activityHistory_header"),
    ACTIVITY_HISTORY_NO_ACTIVITY_FOUND("activityHistory_noActivityFound"),
    ACTIVITY_HISTORY_NO_COMMENTS("activityHistory_noComments"),
    ACTIVITY_HISTORY_NO_ENTRIES("activityHistory_noEntries"),
    ACTIVITY_HISTORY_SEARCH_PLACEHOLDER("activityHistory_search_placeholder"),
    ACTIVITY_HISTORY_USER_PLACEHOLDER("activityHistory_user_placeholder"),
    ASSIGNED_ON("assignedOn"),
    ASSIGNEE("assignee"),
    ATTACHMENTS_GRID_EMPTY_MSG("attachmentsGrid_emptyMessage"),
    ATTACHMENTS_GRID_LABEL("attachmentsGrid_label"),
    ATTACHMENTS_GRID_NEW_FILE("attachmentsGrid_newFile"),
    CANCEL("cancel"),
    CLEAR_FILTER_AND_SEARCH("clear_filter_and_search"),
    COMMENTS("comments"),
    CREATED_BY("createdBy"),
    CREATED_ON("createdOn"),
    DEADLINE("deadline"),
    DEADLINE_VALIDATION("deadline_validation"),
    DELETE_CONFIRMATION("delete_confirmation"),
    /**
     * The same constant name is also used in ParameterizedTranslatableKey, but with a different
     * value ("delete_header_noRecord" here, "delete_header_oneRecord" there). SEND_MESSAGE_HEADER
     * and SEND_TASK_HEADER follow the same pattern, so qualify these constants with their enum
     * when both enums are in scope.
     */
    DELETE_HEADER("delete_header_noRecord"),
    DELETE_MESSAGE("delete_message"),
    DELETE_SUBMIT("delete_submit"),
    DESCRIPTION("description"),
    DETAILS("details"),
    FEED_ENTRY_ACTION("feed_entry_action"),
    FEED_ENTRY_CREATED("feed_entry_created"),
    FEED_ENTRY_DETAILS("feed_entry_details"),
    FEED_ENTRY_RECORDS("feed_entry_records"),
    FEED_ENTRY_REPORT("feed_entry_report"),
    FILE("file"),
    FILTERS("filters"),
    FROM("from"),
    NO_FILTER_APPLIED("no_filter_applied"),
    PRIORITY("priority"),
    PROCESS_MODEL_DELETE_DESC("processModel_delete_desc"),
    PROCESS_MODEL_SEND_MESSAGE_DESC("processModel_sendMessage_desc"),
    PROCESS_MODEL_SEND_MESSAGE_NAME("processModel_sendMessage_name"),
    PROCESS_MODEL_SEND_TASK_DESC("processModel_sendTask_desc"),
    PROCESS_MODEL_SEND_TASK_NAME("processModel_sendTask_name"),
    PROCESS_MODEL_UPDATE_DESC("processModel_update_desc"),
    PROCESS_REPORT_OPEN_TASKS_HEADER("processReport_openTasks_header"),
    PROCESS_REPORT_OPEN_TASKS_NO_ENTRIES("processReport_openTasks_noEntries"),
    REPORT_EMPTY_CHART_MESSAGE("report_empty_chart_message"),
    REPORT_SEARCH_RECORD_FIELDS("report_search_record_fields"),
    SEND_MESSAGE_HEADER("sendMessage_header_noRecord"),
    SEND_MESSAGE_INSTRUCTIONS("sendMessage_instructions"),
    SEND_MESSAGE_MESSAGE("sendMessage_message"),
    SEND_MESSAGE_SUBMIT("sendMessage_submit"),
    SEND_MESSAGE_UPLOAD("sendMessage_upload"),
    SEND_MESSAGE_UPLOAD_INSTRUCTIONS("sendMessage_upload_instructions"),
    SEND_TASK_ASSIGNEE_VALIDATION("sendTask_assignee_validation"),
    SEND_TASK_CONFIRMATION("sendTask_confirmation"),
    SEND_TASK_DESCRIPTION("sendTask_description"),
    SEND_TASK_HEADER("sendTask_header_noRecord"),
    SEND_TASK_INSTRUCTIONS("sendTask_instructions"),
    SEND_TASK_SUBMIT("sendTask_submit"),
    SINGLE_SELECT_PLACEHOLDER("singleSelect_placeholder"),
    STATUS("status"),
    STATUS_ABORTED("status_aborted"),
    STATUS_ASSIGNED("status_assigned"),
    STATUS_ACCEPTED("status_accepted"),
    STATUS_CANCELLED("status_cancelled"),
    STATUS_CANCELLED_BY_EXCEPTION("status_cancelledByException"),
    STATUS_COMPLETED("status_completed"),
    STATUS_ERROR("status_error"),
    STATUS_NOT_STARTED("status_notStarted"),
    STATUS_PAUSED("status_paused"),
    STATUS_RUNNING("status_running"),
    STATUS_SUBMITTED("status_submitted"),
    STATUS_UNATTENDED("status_unattended"),
    TASK_COMMENTS_HELP_MSG("task_commentsHelpTooltip"),
    TASK_COMPLETE_TASK("task_completeTask"),
    TASK_RECORD_INFORMATION("task_recordInformation"),
    TASK_RECORD_LINK("task_recordLink"),
    TASK_SKIP_TASK("task_skipTask"),
    TASK_TASK_DETAILS("task_taskDetails"),
    TASK_TASK_FROM("task_taskFrom"),
    TASK_TASK_INFORMATION("task_taskInformation"),
    TASK_TASK_SENT("task_taskSent"),
    UPDATED_BY("updatedBy"),
    UPDATED_ON("updatedOn"),
    UPLOADED_ON("uploadedOn"),
    /**
     * The semicolon closes the list; new keys go before USER, which must then take a comma.
     */
    USER("user");

    /**
     * Set once in the constructor; getKeyValue is the only way out.
     */
    private final String keyValue;

    private SimpleTranslatableKey(String keyValue) {
      this.keyValue = keyValue;
    }

    public String getKeyValue() {
      return keyValue;
    }
  }

  /**
    Keys for translatable strings, each flagged with whether its value needs quotes.
   */
  public enum ParameterizedTranslatableKey {
    /**
     * Each constant passes its key and then the needsQuotes flag, in that order; for these first
     * keys the flag is true.
     */
    ACTIVITY_HISTORY_ATTACHED_FILES("activityHistory_attachedFiles", true),
    ACTIVITY_HISTORY_ATTACHMENT("activityHistory_attachment", true),
    ACTIVITY_HISTORY_COMMENTS("activityHistory_comments", true),
    ACTIVITY_HISTORY_DEADLINE("activityHistory_deadline", true),
    ACTIVITY_HISTORY_DELETED_FILES("activityHistory_deletedFiles", true),
    ACTIVITY_HISTORY_DETAILS("activityHistory_details", true),
    ACTIVITY_HISTORY_FROM_USER("activityHistory_fromUser", true),
    ACTIVITY_HISTORY_MESSAGE("activityHistory_message", true),
    ACTIVITY_HISTORY_TO("activityHistory_to", true),
    /**
     * The flag is false here, unlike the activity history keys above, so needsQuotes() returns
     * false for this constant.
     */
    CREATE_RECORD_HEADER("createRecord_header", false),
    CREATE_RECORD_SUBMIT("createRecord_submit", false),
    CREATED_IN_WITH_COLON("createdIn_with_colon", true),
    CREATOR_WITH_COLON("creator_with_colon", true),
    DELETE_HEADER("delete_header_oneRecord", true),
    PARAGRAPH_LENGTH_VALIDATION("paragraph_lengthValidation", true),
    PRIORITY_WITH_COLON("priority_with_colon", true),
    PROCESS_MODEL_CREATE_NAME("processModel_create_name", false),
    PROCESS_MODEL_COMPLETE_TASK("processModel_completeTask", true),
    PROCESS_MODEL_DELETE_NAME("processModel_delete_name", false),
    PROCESS_MODEL_UPDATE_NAME("processModel_update_name", false),
    RECORDS_EMPTY_MESSAGE("records_emptyMessage", false),
    REPORT_COUNT_LABEL("report_count_label", false),
    REPORT_CREATED_LABEL("report_created_label", false),
    REPORT_DETAILS_LABEL("report_details_label", false),
    REPORT_EMPTY_CHART_TITLE("report_empty_chart_title", true),
    REPORT_EMPTY_GRID_MESSAGE("report_empty_grid_message", false),
    REPORT_FILTER_BY_PRIORITY_LABEL("report_filter_byPriority_label", false),
    REPORT_FILTER_BY_STATUS_LABEL("report_filter_byStatus_label", false),
    REPORT_FILTER_RECENT_BY_MONTH_LABEL("report_filter_recentByMonth_label", false),
    REPORT_FILTER_TOP_CREATORS_LABEL("report_filter_topCreators_label", false),
    REPORT_STATISTICS_LABEL("report_statistics_label", false),
    SEND_MESSAGE_HEADER("sendMessage_header_oneRecord", true),
    SEND_MESSAGE_MESSAGE_VALIDATION("sendMessage_message_validation", true),
    /**
     * Same key text as SimpleTranslatableKey.SEND_TASK_CONFIRMATION, so both constants resolve to
     * "sendTask_confirmation"; only this one carries a needsQuotes flag, set to false.
     */
    SEND_TASK_CONFIRMATION("sendTask_confirmation", false),
    SEND_TASK_DESCRIPTION_VALIDATION("sendTask_description_validation", true),
    SEND_TASK_HEADER("sendTask_header_oneRecord", true),
    STATUS_WITH_COLON("status_with_colon", true),
    TASK_COMMENTS_VALIDATION("task_commentsValidation", true),
    TASK_HEADER("task_header", true),
    TEXT_LENGTH_VALIDATION("text_lengthValidation", true),
    UPDATE_RECORD("update_record", false);

    private final String keyValue;
    /**
     * Fixed per constant at load time; within this class it is only read back through
     * needsQuotes().
     */
    private final boolean needsQuotes;

    /**
     * Enum constructors are implicitly private, so leaving out the modifier here behaves like the
     * explicit private on the other enums; the key parameter is named k.
     */
    ParameterizedTranslatableKey(String k, boolean needsQuotes) {
      this.keyValue = k;
      this.needsQuotes = needsQuotes;
    }

    public String getKeyValue() {
      return keyValue;
    }

    /**
     * Returns the flag given as the second constructor argument, e.g. true for TASK_HEADER and
     * false for UPDATE_RECORD.
     */
    public boolean needsQuotes() {
      return needsQuotes;
    }
  }

  /**
    Keys that are not translatable strings.
   */
  public enum GenericKey {
    /**
     * These keys are not translatable strings, and each string is used exactly as written, with no
     * suffixes appended.
     */
    ADMINISTRATORS_GROUP_UUID("administrators_group_uuid"),
    APPLICATION_NAME("app_name"),
    APPLICATION_NAME_ESCAPED("app_name_escaped"),
    CDT_NAMESPACE("cdt_namespace"),
    /**
     * The constant name and the key text differ ("cdt_changeDseConstant_uuid"), so match on the
     * value when searching.
     */
    CHANGE_CDT_CONSTANT_UUID("cdt_changeDseConstant_uuid"),
    CHANGE_CDT_NAME("cdt_change_name"),
    COLLABORATORS_GROUP_UUID("collaborators_group_uuid"),
    /**
     * These three values end in "_name" as literals; a ReservableKey with key
     * "constant_recordFieldNames" would derive the same string through getNameKeyValue, so check
     * for clashes when adding reservable keys.
     */
    CONSTANT_FIELD_DISPLAY_NAME_LIST_NAME("constant_recordFieldDisplayNames_name"),
    CONSTANT_FIELD_NAME_LIST_NAME("constant_recordFieldNames_name"),
    CONSTANT_FIELD_TYPE_LIST_NAME("constant_recordFieldTypes_name"),
    DATE_FORMAT_NO_YEAR("dateFormat_noYear"),
    DATE_FORMAT_YEAR("dateFormat_year"),
    DSE_PRIORITY("dse_priority"),
    DSE_STATUS("dse_status"),
    GRID_DOCUMENT_EMPTY_MESSAGE("document_grid_emptyMessage"),
    EXPRULE_GET_ALL_STATUSES_UUID("expRule_getAllStatuses_uuid"),
    EXPRULE_GET_ALL_PRIORITIES_UUID("expRule_getAllPriorities_uuid"),
    /**
     * The value ends in "_uuid" even though the constant name does not.
     */
    EXPRULE_GET_ACTIVITY_BY_RECORD("expRule_getActivityByRecord_uuid"),
    FEED_NAME("feed_name"),
    FEED_DESC("feed_desc"),
    /**
     * Unlike the surrounding keys, this value is a hyphenated identifier literal rather than a
     * descriptive key name.
     */
    FEED_UUID("90a0033e-46f7-4a22-bf90-ba6790a78859"),
    FOLDER_MESSAGE_ATTACHEMENTS_NAME("folder_messageAttachments_name"),
    FOLDER_MESSAGE_ATTACHEMENTS_DESC("folder_messageAttachments_desc"),
    FOLDER_RULES_CONSTANTS("folder_rulesAndConstants"),
    FOLDER_TEMPORARY_DOCS_NAME("folder_tempDocs_name"),
    FOLDER_TEMPORARY_DOCS_DESC("folder_tempDocs_desc"),
    FOLDER_UTILITY_RULES_DESC("folder_utilityRules_desc"),
    FOLDER_UTILITY_RULES_NAME("folder_utilityRules_name"),
    KNOWLEDGE_CENTER_NAME("knowledgeCenter_name"),
    KNOWLEDGE_CENTER_DESC("knowledgeCenter_desc"),
    /**
     * This literal "knowledgeCenter_uuid" is a different string from the "constant_kc_uuid" that
     * ReservableKey.CONSTANT_KNOWLEDGE_CENTER derives, so the two never resolve to the same key.
     */
    KNOWLEDGE_CENTER_UUID("knowledgeCenter_uuid"),
    LOCALE_COUNTRY("locale_country"),
    LOCALE_LANGUAGE("locale_language"),
    LOCALE_VARIANT("locale_variant"),
    MAIN_CDT_COMPOSITE_UUID("cdt_mainDse_compositeUuid"),
    MAIN_CDT_CONSTANT_UUID("cdt_mainDseConstant_uuid"),
    MAIN_CDT_NAME("cdt_main_name"),
    MAIN_FORM_COLUMN_ONE_FIELDS("interface_mainForm_columnOneFields"),
    MAIN_FORM_COLUMN_TWO_FIELDS("interface_mainForm_columnTwoFields"),
    MAIN_FORM_LOAD_BLOCK("interface_mainForm_loadBlock"),
    MESSAGE_ATTACHMENTS_FOLDER_UUID("folder_messageAttachments_uuid"),
    PREFIX("prefix"),
    PRIORITY_CRITICAL("priorityCritical"),
    PRIORITY_FIELD_NAME("priority_field_name"),
    PRIORITY_HIGH("priorityHigh"),
    PRIORITY_LOW("priorityLow"),
    PRIORITY_MEDIUM("priorityMedium"),
    PROCESS_FOLDER_NAME("processFolder_name"),
    PROCESS_FOLDER_DESC("processFolder_desc"),
    PROCESS_REPORT_NAME("processReport_name"),
    PROCESS_REPORT_DESC("processReport_desc"),
    RECORD_ACTIVITY_HISTORY_URL_STUB("record_activityHistory_urlStub"),
    RECORD_BUTTON_UPDATE("record_button_update"),
    RECORD_OPEN_TASKS_URL_STUB("record_openTasks_urlStub"),
    RECORD_TYPE_SINGULAR_NAME("recordType_singularName"),
    RECORD_TYPE_SINGULAR_NAME_ESCAPED("recordType_singularName_escaped"),
    RECORD_TYPE_SINGULAR_NAME_SANITIZED("recordType_singularName_sanitized"),
    RECORD_TYPE_PLURAL_NAME("recordType_pluralName"),
    RECORD_TYPE_PLURAL_NAME_ESCAPED("recordType_pluralName_escaped"),
    RECORD_TYPE_URL_STUB("recordType_urlStub"),
    /**
     * Like FEED_UUID, the value is a hyphenated identifier literal rather than a descriptive key
     * name.
     */
    RECORD_TYPE_UUID("c87db753-2060-4a82-a975-57eda546ee70"),
    RELATED_ACTION_DELETE_RECORD_UUID("relatedAction_deleteRecord_uuid"),
    RELATED_ACTION_SEND_TASK_UUID("relatedAction_sendTask_uuid"),
    RELATED_ACTION_SEND_MESSAGE_UUID("relatedAction_sendMessage_uuid"),
    RELATED_ACTION_UPDATE_RECORD_UUID("relatedAction_updateRecord_uuid"),
    REPORT_URL_STUB("report_urlStub"),
    /**
     * The key prefix is "tempoReport", as it is for REPORT_NAME and REPORT_UUID, while the other
     * REPORT_ constants use "report".
     */
    REPORT_DESC("tempoReport_desc"),
    REPORT_GRID_COLUMNS("report_grid_columns"),
    REPORT_NAME("tempoReport_name"),
    REPORT_UUID("tempoReport_uuid"),
    REPORT_QUERY_COLUMNS("report_query_columns"),
    REPORT_SEARCH_FILTERS("report_search_filters"),
    STATUS_FIELD_NAME("status_field_name"),
    TIME_FORMAT("timeFormat"),
    TITLE_DISPLAY_NAME("title_field_display_name"),
    /**
     * The last constant; its semicolon ends the list before the field declarations.
     */
    TITLE_FIELD_NAME("title_field_name");

    /**
     * Holds the exact key string given to the constructor; it is final, and getKeyValue is the
     * only way to read it.
     */
    private final String keyValue;

    private GenericKey(String keyValue) {
      this.keyValue = keyValue;
    }

    /**
     * Returns the stored string unchanged, e.g. "app_name" for APPLICATION_NAME.
     */
    public String getKeyValue() {
      return keyValue;
    }
  }
}
