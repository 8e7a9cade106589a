/*
 * Shared string constants for object display: image paths for applications by published state and
 * for each object kind, editor URL templates, and resource type keys.
 */
package com.torneno.object;

public interface AppianObjectConstants {
  String APPLICATION_PUBLISHED_IMAGE = "/applications/img/publishedApp.gif";
  String APPLICATION_UNPUBLISHED_IMAGE = "/applications/img/unpublishedApp.gif";

  String CONTENT_RULE_IMAGE = "/applications/img/obj_expression_rule40px.png";
  String INTERFACE_RULE_IMAGE = "/applications/img/obj_interface40px.png";
  String QUERY_RULE_IMAGE = "/applications/img/obj_query_rule40px.png";
  String PROCESS_MODEL_IMAGE = "/applications/img/obj_process_model40px.png";
  String TEMPO_REPORT_IMAGE = "/applications/img/obj_tempo_report40px.png";
  String PROCESS_REPORT_IMAGE = "/applications/img/obj_process_report40px.png";
  String RECORD_TYPE_IMAGE = "/applications/img/obj_record40px.png";
  String FEED_IMAGE = "/applications/img/obj_feed40px.png";
  String WEB_API_IMAGE = "/applications/img/obj_web_api40px.png";
  String SITE_IMAGE = "/applications/img/obj_sites40px.png";

  /**
   * These templates take the object's numeric id through the %d placeholder, so formatting with 12
   * ends in id=12; the feed editor path has no placeholder.
   */
  String REPORT_EDITOR_PATH = "/admin/reports/editReport.do?appian_environment=designer&id=%d";
  String RECORD_TYPE_EDITOR_PATH = "/admin/data/updateRecordType.do?appian_environment=designer&id=%d";
  String FEED_EDITOR_PATH = "/design";

  String FEED_RESOURCE_TYPE = "feedType";
  String RECORD_RESOURCE_TYPE = "recordType";
  String REPORT_RESOURCE_TYPE = "reportType";
  String WEB_API_RESOURCE_TYPE = "webApi";
  String SITE_RESOURCE_TYPE = "site";

}
