package com.torneno.ix;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.ix.activity.IxActivityService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.ix.ImportExportService;
import com.torneno.type.ExtendedDataTypeProvider;

/**
 * The bean behind the platform's import/export service. The parts call none of its operations,
 * so it holds none; it is built from what they would run on.
 */
public class ImportExportServiceImpl implements ImportExportService {
  public ImportExportServiceImpl(ServiceContextProvider serviceContextProvider,
    LegacyServiceProvider legacyServiceProvider, ImportFacade importFacade, IxActivityService ixActivityService,
    ExtendedDataTypeProvider extendedDataTypeProvider) {
  }
}
