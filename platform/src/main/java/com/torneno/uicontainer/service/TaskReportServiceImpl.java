/*
 * Entity service for task reports: it queries the TaskReport subclass, marks every row with the
 * task report type id, and checks access against the four UI container roles.
 */
package com.torneno.uicontainer.service;

import com.torneno.common.service.hb.HbEntityService;
import com.torneno.type.AppianTypeLong;
import com.torneno.uicontainer.TaskReport;
import com.torneno.uicontainer.UiContainer;

/**
 * The UI containers that are task reports.
 */
public class TaskReportServiceImpl extends HbEntityService<TaskReport> implements TaskReportService {
  public TaskReportServiceImpl(Deps deps) {
    // No extra restriction is needed here, because with single-table inheritance a TaskReport
    // query already keeps only the "task" discriminator rows.
    super(deps.<TaskReport>dao(TaskReport.class, null, c -> AppianTypeLong.TASK_REPORT), deps, "taskReport",
        UiContainer.ALL_ROLES);
  }
}
