package com.torneno.uicontainer.service;

import com.torneno.common.service.hb.HbEntityService;
import com.torneno.type.AppianTypeLong;
import com.torneno.uicontainer.UiContainer;

import org.hibernate.criterion.Restrictions;

/**
 * The UI containers that are no task reports. They are read as UI containers.
 */
public class TempoReportServiceImpl extends HbEntityService<UiContainer> implements TempoReportService {
  public TempoReportServiceImpl(Deps deps) {
    super(deps.<UiContainer>dao(UiContainer.class, Restrictions.eq("taskReport", false), (UiContainer c) -> AppianTypeLong.TEMPO_REPORT),
        deps, "tempoReport", UiContainer.ALL_ROLES);
  }
}
