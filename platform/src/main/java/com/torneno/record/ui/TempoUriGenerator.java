package com.torneno.record.ui;

import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.uicontainer.UiContainer;

/**
 * Builds the links to Tempo pages: an application action, a record list, a report.
 */
public class TempoUriGenerator {
  private final String tempoRoot;

  /**
   * @param tempoRoot the path Tempo is served under, e.g. "/tempo"
   */
  public TempoUriGenerator(String tempoRoot) {
    this.tempoRoot = tempoRoot;
  }

  public String getActionHref(Long applicationId, String actionUuid) {
    return tempoRoot + "/actions/" + applicationId + "/" + actionUuid;
  }

  public String getRecordTypeHref(RecordTypeSummary recordType) {
    return tempoRoot + "/records/" + recordType.getUrlStub();
  }

  public String getReportHref(UiContainer report) {
    return tempoRoot + "/reports/" + report.getUrlStub();
  }
}
