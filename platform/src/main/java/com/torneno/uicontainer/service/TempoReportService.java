package com.torneno.uicontainer.service;

import com.torneno.common.service.EntityService;
import com.torneno.object.AppianObjectEntityService;
import com.torneno.uicontainer.UiContainer;

/**
 * The UI containers that are Tempo reports, read as UI containers.
 */
public interface TempoReportService extends EntityService<UiContainer, Long>, AppianObjectEntityService {
}
