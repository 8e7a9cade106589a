package com.torneno.ix;

import com.torneno.applications.DryRunResults;
import com.torneno.applications.ImportDetailsWithErrorsAndIdMap;
import com.torneno.ix.xml.TemplatedXmlImportDriver;
import com.torneno.suiteapi.content.ContentService;

/**
 * The import/export engine: it writes objects into packages and creates objects from packages
 * and templates, recording each object's outcome on the driver.
 */
public interface TransportEngine {
  /** Exports the driver's remaining objects into a package and its log, both put in the folder. */
  ExportResult export(ExportDriver driver, ContentService contentService, Long folderId, String packageName)
    throws Exception;

  /** Imports the objects of the driver's template files, with their placeholders replaced. */
  void importTemplates(TemplatedXmlImportDriver driver) throws Exception;

  ImportDetailsWithErrorsAndIdMap importPackage(ImportFacade.ImportOperation operation) throws ImportFacadeException;

  /** Checks what importing the package would do, without importing it. */
  DryRunResults inspectPackage(ImportFacade.ImportOperation operation) throws ImportFacadeException;
}
