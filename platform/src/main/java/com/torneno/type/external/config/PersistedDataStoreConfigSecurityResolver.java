package com.torneno.type.external.config;

import com.torneno.suiteapi.content.ContentService;

/**
 * Resolves a stored data store configuration's security through the content engine, which holds
 * its role map; the current user's privileges apply.
 */
public class PersistedDataStoreConfigSecurityResolver implements DataStoreConfigSecurityResolver {

  public PersistedDataStoreConfigSecurityResolver(ContentService contentService) {
  }
}
