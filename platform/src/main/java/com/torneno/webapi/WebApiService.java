package com.torneno.webapi;

import com.torneno.common.service.EntityService;
import com.torneno.object.AppianObjectEntityService;

/**
 * Creates, reads, changes and deletes web APIs.
 */
public interface WebApiService extends EntityService<WebApi, Long>, AppianObjectEntityService {
}
