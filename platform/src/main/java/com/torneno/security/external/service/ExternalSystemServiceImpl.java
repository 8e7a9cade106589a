/*
 * Stores external systems through the HbEntityService base under the key "externalSystem". The DAO
 * gives every entity the type EXTERNAL_SYSTEM_ID, and the role list is empty because external
 * systems have no roles.
 */
package com.torneno.security.external.service;

import com.torneno.common.service.hb.HbEntityService;
import com.torneno.type.AppianTypeLong;

import java.util.Collections;

/**
 * The external systems of the program's database.
 */
public class ExternalSystemServiceImpl extends HbEntityService<ExternalSystem> implements ExternalSystemService {
  public ExternalSystemServiceImpl(Deps deps) {
    super(deps.<ExternalSystem>dao(ExternalSystem.class, null, e -> AppianTypeLong.EXTERNAL_SYSTEM_ID), deps,
        "externalSystem", Collections.emptyList());
  }
}
