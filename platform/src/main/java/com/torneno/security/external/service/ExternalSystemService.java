package com.torneno.security.external.service;

import com.torneno.object.AppianObjectEntityService;

/**
 * The entity service of external systems.
 */
public interface ExternalSystemService extends AppianObjectEntityService {
}
