package com.torneno.ix;

import com.torneno.common.config.LegacyServiceProvider;

/**
 * The system folder that import and export write their packages and logs to.
 */
public class IxFolder {
  private static final String UUID = "SYSTEM_FOLDER_IX";

  private final LegacyServiceProvider legacyServiceProvider;

  public IxFolder(LegacyServiceProvider legacyServiceProvider) {
    this.legacyServiceProvider = legacyServiceProvider;
  }

  public Long getId() {
    try {
      return legacyServiceProvider.getContentService().getIdByUuid(UUID);
    } catch (Exception e) {
      throw new IllegalStateException("The import/export folder is missing", e);
    }
  }
}
