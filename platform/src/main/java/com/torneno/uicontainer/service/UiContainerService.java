package com.torneno.uicontainer.service;

import com.torneno.common.service.EntityService;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.uicontainer.UiContainer;

/**
 * Creates, reads, changes and deletes UI containers of every kind.
 */
public interface UiContainerService extends EntityService<UiContainer, Long> {
  UiContainer get(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException;
}
