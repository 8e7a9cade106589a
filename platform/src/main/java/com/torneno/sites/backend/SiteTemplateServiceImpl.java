/*
 * Keeps sites through the HbEntityService base, adding lookup by uuid and a create-or-update keyed
 * by uuid.
 */
package com.torneno.sites.backend;

import com.torneno.common.service.hb.HbEntityService;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.sites.SiteTemplate;
import com.torneno.type.AppianTypeLong;

/**
 * The sites of the program's database.
 */
public class SiteTemplateServiceImpl extends HbEntityService<SiteTemplate> implements SiteTemplateService {
  public SiteTemplateServiceImpl(Deps deps) {
    // Every site entity gets the type SITE, and the service is registered under the key "site"
    // with all four site roles.
    super(deps.<SiteTemplate>dao(SiteTemplate.class, null, s -> AppianTypeLong.SITE), deps, "site",
        SiteTemplate.ALL_ROLES);
  }

  @Override
  public SiteTemplate get(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException {
    return getByUuid(uuid);
  }

  /**
   * The site with the same uuid is changed; without one the site is created.
   */
  @Override
  public Long createOrUpdate(SiteTemplate site) throws InsufficientPrivilegesException, ObjectNotFoundException {
    // If the returned map has no entry for the uuid, get yields null and overwrites any id the
    // caller set, so the site is then created. For example, a uuid whose stored id is 42 makes
    // this site id 42, and it is updated.
    site.setId(getIdsFromUuids(site.getUuid()).get(site.getUuid()));
    // create gives the new id directly; for an update, the id is read from the returned site.
    return site.getId() == null ? create(site) : update(site).getId();
  }
}
