/*
 * Imports the objects defined in the context's template folder, filling templates with the
 * context's template values plus column and report data generated for the main embedded form, then
 * registers every imported object on the application by type. invoke keeps the previous template
 * values, the transported object ids and the driver's object mapping in fields; revert uses them
 * to unregister and delete the imported objects and restore the old template values, so it must
 * run on the same instance. The returned context carries the merged replacement values and the
 * object mapping for later operations, and asks for the application to be persisted.
 */
package com.torneno.object.quickapps.operations.shared;

import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.GlobalIdMapTypeMap;
import com.torneno.ix.TransportException;
import com.torneno.ix.Type;
import com.torneno.ix.xml.TemplatedXmlImportDriver;
import com.torneno.object.quickapps.QuickAppDeleter;
import com.torneno.object.quickapps.QuickAppObjectType;
import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.interfaces.MainEmbeddedForm;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.applications.Application;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

public class ImportTemplatesOperation implements Operation {
  /**
   * Log output goes under the QuickAppObjectType category, not this class's name.
   */
  private static final Logger LOG = Logger.getLogger(QuickAppObjectType.class);

  private Map<String, String> objectMap = null;
  private Map<String, String> previousTemplateValues;
  private final QuickAppServices services;
  /**
   * Null until the driver has run; revert deletes nothing while it is null.
   */
  private GlobalIdMap transportedObjects;

  public ImportTemplatesOperation(QuickAppServices services) {
    this.services = services;
  }

  @Override
  public String getName() {
    return "import from templates";
  }

  @Override
  public OperationContext invoke(final OperationContext operationContext) throws Exception {
    Application application = operationContext.getApplication();
    Preconditions.checkState(application != null, "Application is required to import templates");

    File templateFolder = operationContext.getTemplateFolder();
    Preconditions.checkState(templateFolder != null, "Template folder is required to import templates");
    Preconditions.checkState(templateFolder.exists() && templateFolder.isDirectory(), "Template folder must exist to import templates");

    previousTemplateValues = operationContext.getTemplateValues();
    // A new map is built so previousTemplateValues keeps the values as given, for revert to
    // restore.
    Map<String, String> replacementMap = new HashMap<>(previousTemplateValues);

    // add replacement data
    ServiceContext sc = services.getServiceContext();
    // Later putAll calls overwrite earlier keys, so generated column and report data win over
    // template values with the same key.
    replacementMap.putAll(MainEmbeddedForm.generator(operationContext, sc.getLocale()).generateColumnData());
    MainEmbeddedForm mainEmbeddedForm = MainEmbeddedForm.generator(operationContext, sc.getLocale());
    replacementMap.putAll(mainEmbeddedForm.generateColumnData());
    replacementMap.putAll(mainEmbeddedForm.generateReportData());

    TemplatedXmlImportDriver driver = new TemplatedXmlImportDriver(sc, replacementMap, templateFolder);
    driver.runTransport();
    // Recorded before the failure check, so revert also deletes what did import.
    transportedObjects = driver.getTransported().getGlobalIdMap();
    // A failure of any single object aborts the whole operation; hasFailures logs each failure
    // before the exception is thrown.
    if (hasFailures(driver.getFailed())) {
      throw new IllegalStateException("We cannot have any import failures");
    }

    // add the transported objects to the application
    Iterator i = transportedObjects.iteratorOverNonEmptyCollections();
    // Each non-empty group of UUIDs is added to the application under its object type.
    while (i != null && i.hasNext()) {
      Map.Entry e = (Map.Entry) i.next();
      Type x = (Type) e.getKey();
      application.addObjectsByType(x, ((Collection<String>)e.getValue()).toArray());
    }

    // save the import data
    objectMap = driver.getObjectMapping();
    return OperationContext.builder(operationContext)
        .application(application)
        .applicationPersistNeeded(true)
        .templateValues(replacementMap)
        .objectMap(objectMap)
        .build();
  }

  @Override
  public OperationContext revert(final OperationContext operationContext) throws Exception {
    Application application = operationContext.getApplication();
    Preconditions.checkState(application != null, "Application is required to revert template imports");

    if (transportedObjects != null) {
      // In the reverse of the import's order, so that a folder goes after what it holds.
      for (Map.Entry e : Lists.reverse(Lists.newArrayList(transportedObjects.iteratorOverNonEmptyCollections()))) {
        Type x = (Type) e.getKey();
        Collection<String> value = (Collection<String>)e.getValue();
        // A typed array is built because both the application and the deleter take String arrays.
        String[] uuids = value.toArray(new String[value.size()]);
        application.removeObjectsByType(x, uuids);
        // Each type's objects are unregistered from the application before they are deleted.
        deleteObjects(x, uuids);
      }
    }

    // Template values return to those seen before invoke, and the object map is cleared.
    return OperationContext.builder(operationContext)
        .application(application)
        .templateValues(previousTemplateValues)
        .objectMap(null)
        .build();
  }

  /**
   * Walks every type that has failures, logging each failed UUID with its exception, and returns
   * true if at least one type had a failure.
   */
  private boolean hasFailures(GlobalIdMapTypeMap<TransportException> failed) {
    boolean hasErrors = false;
    GlobalIdMap map = failed.getGlobalIdMap();
    Iterator i = map.iteratorOverNonEmptyCollections();
    while (i.hasNext()) {
      hasErrors = true;
      Map.Entry e = (Map.Entry) i.next();
      Type type = (Type) e.getKey();
      failed.get(type).forEach(
          (uuid, exception) -> LOG.error("Failure importing object: " + type.toString() + "[" + uuid.toString() + "] cause: " + exception)
          );
    }
    return hasErrors;
  }

  private void deleteObjects(Type type, String[] uuids) {
    QuickAppDeleter deleter = services.getQuickAppDeleter();
    Set<String> uuidSet = Sets.newHashSet(Arrays.asList(uuids));
    // Only these seven types are deleted; objects of any other type are only removed from the
    // application.
    if (Objects.equals(Type.CONTENT, type)) {
      deleter.deleteContent(uuidSet);
    } else if (Objects.equals(Type.PROCESS_MODEL, type)) {
      deleter.deleteProcessModels(uuidSet, false);
    } else if (Objects.equals(Type.PROCESS_MODEL_FOLDER, type)) {
      deleter.deleteProcessModelFolders(uuidSet);
    } else if (Objects.equals(Type.TEMPO_FEED, type)) {
      deleter.deleteFeeds(uuidSet);
    } else if (Objects.equals(Type.RECORD_TYPE, type)) {
      deleter.deleteRecordTypes(uuidSet);
    } else if (Objects.equals(Type.TEMPO_REPORT, type)) {
      deleter.deleteTempoReports(uuidSet);
    } else if (Objects.equals(Type.TASK_REPORT, type)) {
      deleter.deleteTaskReports(uuidSet);
    }
  }
}
