/*
 * Round-trips the given objects through a package. It first exports them into the import/export
 * folder under a time-stamped name, then imports the resulting zip with no parameters file. The
 * export uses the context fetched here; the import gets its own through ImportFacade's provider.
 */
package com.torneno.ix;

import com.torneno.applications.ImportDetails;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;

/**
 * Points objects at the current versions of the datatypes they use, by exporting them and
 * importing them again: the import binds each datatype reference to the datatype's current
 * version.
 */
public class UpdateDatatypeImpactsFacade {
  private final ExportFacade exportFacade;
  private final ImportFacade importFacade;
  private final LegacyServiceProvider legacyServiceProvider;
  private final ServiceContextProvider serviceContextProvider;
  private final IxFolder ixFolder;

  public UpdateDatatypeImpactsFacade(ExportFacade exportFacade, ImportFacade importFacade,
    LegacyServiceProvider legacyServiceProvider, ServiceContextProvider serviceContextProvider, IxFolder ixFolder) {
    this.exportFacade = exportFacade;
    this.importFacade = importFacade;
    this.legacyServiceProvider = legacyServiceProvider;
    this.serviceContextProvider = serviceContextProvider;
    this.ixFolder = ixFolder;
  }

  public ImportDetails updateDatatypeReferences(LocalIdMap objects) {
    ServiceContext serviceContext = serviceContextProvider.get();
    try {
      // The millisecond suffix makes package names from separate runs differ unless the runs start
      // in the same millisecond.
      ExportResult exported = exportFacade.export(objects, legacyServiceProvider.getContentService(), serviceContext,
        ixFolder.getId(), "datatypeReferences-" + System.currentTimeMillis());
      return importFacade.importOperation().setPackageDoc(exported.getZipDocument().getId()).doImport();
    } catch (Exception e) {
      throw new IllegalStateException("Unable to update the datatype references: " + e.getMessage(), e);
    }
  }
}
