package com.torneno.uicontainer.service;

import com.torneno.common.service.hb.HbEntityService;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.type.AppianTypeLong;
import com.torneno.uicontainer.UiContainer;

/**
 * The UI containers of the program's database, Tempo reports and task reports alike.
 */
public class UiContainerServiceImpl extends HbEntityService<UiContainer> implements UiContainerService {
  public UiContainerServiceImpl(Deps deps) {
    super(deps.<UiContainer>dao(UiContainer.class, null,
        c -> c.isTaskReport() ? AppianTypeLong.TASK_REPORT : AppianTypeLong.TEMPO_REPORT), deps, "uiContainer",
        UiContainer.ALL_ROLES);
  }

  /**
   * The container, with the reading user's role on it.
   */
  @Override
  public UiContainer get(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException {
    UiContainer container = getByUuid(uuid);
    container.setUserRoleName(getUserRoleName(container));
    return container;
  }
}
