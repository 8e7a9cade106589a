package com.torneno.uicontainer.service;

import com.torneno.common.service.EntityService;
import com.torneno.object.AppianObjectEntityService;
import com.torneno.uicontainer.TaskReport;

/**
 * The UI containers that are task reports.
 */
public interface TaskReportService extends EntityService<TaskReport, Long>, AppianObjectEntityService {
}
