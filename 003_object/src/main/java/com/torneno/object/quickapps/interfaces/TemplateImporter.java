package com.torneno.object.quickapps.interfaces;

import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.GlobalIdMapTypeMap;
import com.torneno.ix.TransportException;
import com.torneno.ix.Type;
import com.torneno.ix.xml.TemplatedXmlImportDriver;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Imports the objects in the standard-template folder under a given path and adds them to an
 * application.
 */
public class TemplateImporter {

  private static final Logger LOG = Logger.getLogger(TemplateImporter.class);
  private static final String STANDARD_TEMPLATE_FOLDER = "standard-template";

  private final ServiceContextProvider svcCtxProvider;

  public TemplateImporter(ServiceContextProvider svcCtxProvider) {
    this.svcCtxProvider = Objects.requireNonNull(svcCtxProvider);
  }

  /**
   * Imports the objects defined in the template xml files.
   * @param pathToTemplates the location of the file to read from
   * @param application the application to add the object to
   * @param replacementMap a map containing objects to be replaced in the template xml.
   * @return a map of source object UUIDs as keys mapped to transported object UUIDs as values
   * @throws AppianObjectActionException on error
   */
  public Map<String, String> runImport(File pathToTemplates, Application application, Map replacementMap)
      throws AppianObjectActionException {
    Preconditions.checkArgument(pathToTemplates != null, "File path cannot be null");
    Preconditions.checkArgument(application != null, "Application cannot be null");
    Preconditions.checkArgument(replacementMap != null, "replacementMap cannot be null");

    // Null is passed through when the template folder is missing.
    Map<String, String> objectMap = importObjectsFromTemplates(pathToTemplates, application, replacementMap);

    return objectMap;
  }

  /**
   * Performs the import of the template xml files.
   * @param application the parent application of the imported objects
   * @return a map of source object UUIDs as keys mapped to transported object UUIDs as values,
   * or null if the template folder does not exist
   */
  private Map<String, String> importObjectsFromTemplates(File pathToTemplates, Application application, Map<String, String> replacementMap) throws AppianObjectActionException {
    Map<String, String> objectMap = null;

    File quickAppsFolder = new File(pathToTemplates, STANDARD_TEMPLATE_FOLDER);
    // A missing or non-directory folder is only logged; nothing is imported and null is returned.
    if (quickAppsFolder.exists() && quickAppsFolder.isDirectory()) {
      TemplatedXmlImportDriver driver = new TemplatedXmlImportDriver(svcCtxProvider.get(), replacementMap, quickAppsFolder);

      try {
        driver.runTransport();
        // Objects that failed to transport are only logged; the ones that succeeded are still
        // added below.
        logTransportErrors(driver.getFailed());

        //add the transported objects to the application
        GlobalIdMap map = driver.getTransported().getGlobalIdMap();
        // A null iterator is treated as an empty map.
        for (Iterator it = map.iteratorOverNonEmptyCollections(); it != null && it.hasNext(); ) {
          Map.Entry entry = (Map.Entry)it.next();
          application.addObjectsByType((Type)entry.getKey(), ((Collection)entry.getValue()).toArray());
        }
      } catch (Exception e) {
        LOG.error("Error on object transport of Templated Objects", e);
        throw new AppianObjectActionException(ErrorCode.APPLICATION_ERROR, e);
      }

      // The source-to-transported uuid mapping is read only after the transport and the additions
      // succeed.
      objectMap = driver.getObjectMapping();
    } else {
      LOG.error("Could not import QuickApps - unable to find folder " + quickAppsFolder.toString());
    }
    return objectMap;
  }

  private void logTransportErrors(GlobalIdMapTypeMap<TransportException> failed) {
    GlobalIdMap map = failed.getGlobalIdMap();
    for (Iterator it = map.iteratorOverNonEmptyCollections(); it != null && it.hasNext();) {
      Map.Entry entry = (Map.Entry)it.next();
      Type type = (Type)entry.getKey();
      // Each failed type maps uuids to their exceptions, giving one log line per failed object.
      failed.get(type).forEach(
          (uuid, e) -> LOG.error("Failure importing object: " + type.toString() + "[" + uuid.toString() + "] cause: " + e));
    }
  }
}
