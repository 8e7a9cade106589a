package com.torneno.uicontainer.service;

import com.torneno.common.service.EntityService;
import com.torneno.object.AppianObjectEntityService;
import com.torneno.uicontainer.TempoReport;

/**
 * The UI containers that are Tempo reports.
 */
public interface TempoReportService extends EntityService<TempoReport, Long>, AppianObjectEntityService {
}
