/*
 * Collects string constants for presenting design objects: icon paths for each object type, URL
 * paths to the report and record type editors, and short resource-type identifiers. Fields of an
 * interface are implicitly public, static and final, so callers read them directly, and nothing
 * here is computed.
 */
package com.torneno.object;

public interface AppianObjectConstants {
  /**
   * The two application status icons are the only GIF images here, and every other icon is SVG or
   * PNG.
   */
  String APPLICATION_PUBLISHED_IMAGE = "/applications/img/publishedApp.gif";
  String APPLICATION_UNPUBLISHED_IMAGE = "/applications/img/unpublishedApp.gif";
  /**
   * Each icon path below sits under /applications/img/, and most file names end in a 40px or 40x40
   * size marker.
   */
  String APPLICATION_IMAGE = "/applications/img/obj_application40px.svg";
  String CONTENT_RULE_IMAGE = "/applications/img/obj_expression_rule40px.svg";
  String INTERFACE_RULE_IMAGE = "/applications/img/obj_interface40px.svg";
  String QUERY_RULE_IMAGE = "/applications/img/obj_query_rule40px.svg";
  String PROCESS_MODEL_IMAGE = "/applications/img/obj_process_model40px.svg";
  /**
   * Decorated variants sit beside the plain icon of the same type, as for process models, portals,
   * record types, web APIs, sites and connected systems.
   */
  String PROCESS_MODEL_DECORATED_IMAGE = "/applications/img/obj_process_model_decorated40px.svg";
  String PROCESS_MODEL_FOLDER_IMAGE = "/applications/img/obj_process_model_folder40px.svg";
  String TEMPO_REPORT_IMAGE = "/applications/img/obj_tempo_report40px.svg";
  String PROCESS_REPORT_IMAGE = "/applications/img/obj_process_report40px.svg";
  String PORTAL_IMAGE = "/applications/img/obj_portal40px.svg";
  String LOR_PAGE_IMAGE = "/applications/img/obj_page40px.svg";
  String PORTAL_DECORATED_IMAGE = "/applications/img/obj_portal_decorated40px.svg";
  String RECORD_TYPE_IMAGE = "/applications/img/obj_record40px.svg";
  String RECORD_TYPE_DECORATED_IMAGE = "/applications/img/obj_record_decorated40px.svg";
  String RECORD_ACTION_IMAGE = "/applications/img/obj_record_action40px.svg";
  String RECORD_FIELD_IMAGE = "/applications/img/obj_record_field40px.svg";
  String RECORD_FILTER_IMAGE = "/applications/img/obj_record_filter40px.svg";
  String RECORD_RELATIONSHIP_IMAGE = "/applications/img/obj_record_relationship40px.svg";
  String RECORD_SEARCH_RESULT_IMAGE = "/applications/img/obj_record_search_result40px.svg";
  String FEED_IMAGE = "/applications/img/obj_feed40px.svg";
  String WEB_API_IMAGE = "/applications/img/obj_web_api40px.svg";
  String WEB_API_DECORATED_IMAGE = "/applications/img/obj_web_api_decorated40px.svg";
  String SITE_IMAGE = "/applications/img/obj_sites40px.svg";
  String SITE_DECORATED_IMAGE = "/applications/img/obj_sites_decorated40px.svg";
  String DECISION_IMAGE = "/applications/img/obj_decision40px.svg";
  String COMMUNITY_IMAGE = "/applications/img/obj_community40px.svg";
  String DOCUMENT_IMAGE= "/applications/img/obj_document40px.svg";
  String DOCUMENT_FOLDER_IMAGE= "/applications/img/obj_document_folder40px.svg";
  String KNOWLEDGE_CENTER_IMAGE = "/applications/img/obj_knowledge_center40px.svg";
  String CONNECTED_SYSTEM_IMAGE = "/applications/img/obj_connected_system40px.svg";
  String CONNECTED_SYSTEM_DECORATED_IMAGE = "/applications/img/obj_connected_system_decorated40px.svg";
  String CONSTANT_IMAGE = "/applications/img/obj_constant40px.svg";
  String DATA_STORE_IMAGE = "/applications/img/obj_data_store40px.svg";
  String DATATYPE_IMAGE = "/applications/img/obj_data_type40px.svg";
  String GROUP_IMAGE = "/applications/img/obj_group40px.svg";
  String GROUP_TYPE_IMAGE = "/applications/img/obj_group_type40px.svg";
  String OUTBOUND_INTEGRATION_IMAGE = "/applications/img/obj_outbound_integration40px.svg";
  /**
   * PAGE_IMAGE and MESSAGE_EXECUTOR_IMAGE point at PNG files rather than SVG, so the extension
   * cannot be inferred from the object type.
   */
  String PAGE_IMAGE = "/applications/img/obj_pages40px.png";
  String RULE_FOLDER_IMAGE = "/applications/img/obj_rule_constant_folder40px.svg";
  String PLUGIN_IMAGE = "/applications/img/obj_plugin40px.svg";
  String FEATURE_FLAG_IMAGE = "/applications/img/obj_featureFlag40px.svg";
  String TRANSLATION_IMAGE = "/applications/img/obj_translationset-40x40.svg";
  String MESSAGE_EXECUTOR_IMAGE = "/applications/img/obj_message_executor-160x.png";
  String CONTROL_PANEL_IMAGE = "/applications/img/obj_controlPanel-40x40.svg";

  /**
   * The editor paths are format strings whose %d placeholder takes a numeric object id, so
   * formatting REPORT_EDITOR_PATH with 42 yields a path ending in id=42.
   */
  String REPORT_EDITOR_PATH = "/admin/reports/editReport.do?appian_environment=designer&id=%d";
  String RECORD_TYPE_EDITOR_PATH = "/admin/data/updateRecordType.do?appian_environment=designer&id=%d";
  /**
   * Unlike the two paths above, the feed editor path has no placeholder and takes no id.
   */
  String FEED_EDITOR_PATH = "/design";
  /**
   * Resource-type identifiers are lowerCamelCase words; translation entries cover sets, strings
   * and variables, and control panels have a separate tier item type.
   */
  String FEED_RESOURCE_TYPE = "feedType";
  String RECORD_RESOURCE_TYPE = "recordType";
  String REPORT_RESOURCE_TYPE = "reportType";
  String WEB_API_RESOURCE_TYPE = "webApi";
  String SITE_RESOURCE_TYPE = "site";
  String DECISION_RESOURCE_TYPE = "decision";
  String FEATURE_FLAG_RESOURCE_TYPE = "featureFlag";
  String PORTAL_RESOURCE_TYPE = "portal";
  String TRANSLATION_SET_RESOURCE_TYPE = "translationSet";
  String TRANSLATION_STRING_RESOURCE_TYPE = "translationString";
  String TRANSLATION_VARIABLE_TYPE = "translationVariable";
  String MESSAGE_EXECUTOR_RESOURCE_TYPE = "messageExecutor";
  String CONTROL_PANEL_RESOURCE_TYPE = "controlPanel";
  String CONTROL_PANEL_TIER_ITEM_RESOURCE_TYPE = "controlPanelTierItem";
}
