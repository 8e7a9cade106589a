package com.torneno.sites.backend;

import com.torneno.common.service.EntityService;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.AppianObjectEntityService;
import com.torneno.sites.SiteTemplate;

/**
 * Creates, reads, changes and deletes sites.
 */
public interface SiteTemplateService extends EntityService<SiteTemplate, Long>, AppianObjectEntityService {

  SiteTemplate get(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException;

  /**
   * Creates the site, or changes the stored site with its uuid.
   *
   * @return the site's id
   */
  Long createOrUpdate(SiteTemplate site) throws InsufficientPrivilegesException, ObjectNotFoundException;
}
