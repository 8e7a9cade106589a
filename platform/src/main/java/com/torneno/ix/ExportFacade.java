package com.torneno.ix;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.content.ContentService;

/**
 * Exports objects into a package document.
 */
public class ExportFacade {
  /**
   * Exports the objects, with what they contain, into a package named {@code packageName} in the
   * folder.
   */
  public ExportResult export(LocalIdMap objects, ContentService contentService, ServiceContext serviceContext,
    Long folderId, String packageName) throws Exception {
    if (packageName == null || packageName.trim().isEmpty()) {
      throw new IllegalArgumentException("A package name is required");
    }
    ExportDriver driver = new ExportDriver(serviceContext);
    driver.getRemaining().addAll(objects);
    return ApplicationContextHolder.getBean(TransportEngine.class).export(driver, contentService, folderId,
      packageName.trim());
  }
}
