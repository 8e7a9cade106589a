/*
 * Entity service for web APIs: it reads WebApi rows with no added restriction, types each as
 * WEB_API, and checks access against WebApi's roles.
 */
package com.torneno.webapi;

import com.torneno.common.service.hb.HbEntityService;
import com.torneno.type.AppianTypeLong;

/**
 * The web APIs of the program's database.
 */
public class WebApiServiceImpl extends HbEntityService<WebApi> implements WebApiService {
  public WebApiServiceImpl(Deps deps) {
    super(deps.<WebApi>dao(WebApi.class, null, w -> AppianTypeLong.WEB_API), deps, "webApi", WebApi.ALL_ROLES);
  }
}
