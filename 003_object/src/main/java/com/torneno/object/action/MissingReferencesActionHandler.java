/*
 * Finds objects that an application references but that are missing, and lists for each one the
 * objects that depend on it. An export analysis seeded with the application id yields omitted
 * bindings, and the facade turns these into the missing objects. The full binding map gives each
 * uuid's type id, and the analysis graph gives each missing object's dependents. Each missing
 * object becomes a dictionary of its typed id, its uuid and a list of impacted objects, and the
 * list of these is returned as success.
 */
package com.torneno.object.action;

import com.torneno.applications.adapter.ApplicationAssociatedObject;
import com.torneno.applications.adapter.ApplicationPagingConfig;
import com.torneno.applications.adapter.ApplicationPagingResult;
import com.torneno.applications.adapter.SortConfig;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.ix.BulkExportAnalysisDriver;
import com.torneno.ix.ExportAnalysisDriver;
import com.torneno.ix.MissingReferencesFacade;
import com.torneno.ix.Type;
import com.torneno.ix.TypeIxTypeResolver;
import com.torneno.ix.binding.LocalBindingMap;
import com.torneno.ix.graph.Graph;
import com.torneno.ix.graph.Id;
import com.torneno.ix.graph.Vertex;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.selector.SelectContext;
import com.torneno.record.domain.RecordType;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.uicontainer.UiContainer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class MissingReferencesActionHandler implements ActionHandler {

  private static final Logger LOG = Logger.getLogger(MissingReferencesActionHandler.class);

  private static final String APP_ID = "appId";
  private final MissingReferencesFacade missingReferencesFacade;

  public MissingReferencesActionHandler(MissingReferencesFacade missingReferencesAction) {
    this.missingReferencesFacade = missingReferencesAction;
  }

  @Override
  public Value<?> handle(AppianObjectSelection selection, ActionHelper helper, SelectContext selectContext) {
    Integer appId = (Integer) helper.getRequiredValue(MissingReferencesActionHandler.APP_ID).getValue();
    //Set up an export analysis driver for the application.
    ServiceContext sc = selectContext.getServiceContext();
    ExportAnalysisDriver driver = new BulkExportAnalysisDriver(sc);
    // Seeds the analysis by adding the application id to the driver's remaining application ids;
    // runTransport then works from them.
    driver.getRemaining().get(Type.APPLICATION).add(appId.longValue());

    // Create an entire map of every type,id,uuid in the package.
    try {
      driver.runTransport();
    } catch (Exception e) {
      // A failed analysis is thrown as a runtime exception naming the app id. A failed facade
      // lookup below is instead returned as a localized error dictionary.
      throw new AppianObjectRuntimeException("Error running export analysis driver. appId=" + appId, e);
    }
    // The local id map of these omitted bindings is what the facade searches for missing objects.
    LocalBindingMap refIds = driver.getOmitted(false);

    // Use the package id and string construct to get all relevant nodes in the graph.
    ApplicationPagingConfig pagingConfig = new ApplicationPagingConfig(0, -1, new SortConfig());
    ApplicationPagingResult<ApplicationAssociatedObject> missing;
    try {
      missing = missingReferencesFacade.getAppianObjectsPage(refIds.getLocalIdMap(),
          missingReferencesFacade.getMissingReferencesTypes(), pagingConfig, sc);
    } catch (Exception e) {
      return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_MISSING_DEPENDENCIES_ERROR
          .getMessage(new LocaleFormatter(sc.getLocale())));
    }

    // Build the uuid to type id mapping and the dependency graph.
    LocalBindingMap localBindingMap = driver.getFullLocalBindingMap();
    Map<String, Long> uuidToTypeIdMapping = TypeIxTypeResolver.toUuidTypeIdMap(localBindingMap);
    Graph g = driver.buildGraph();

    if (LOG.isDebugEnabled()) {
      LOG.debug(g.toStringMultiline());
    }

    List<Dictionary> missingObjects = Lists.newArrayList();
    for (ApplicationAssociatedObject object : missing.getResults()) {
      // The int type is widened to a Long so getType can resolve it, including the record type and
      // container remappings.
      Long specificTypeId = (long) object.getType();
      com.torneno.core.expr.portable.Type coreType = getType(specificTypeId);
      String uuid = object.getUuid();

      //Skip over Browse Value Types with ^ objects in their UUID
      if (com.torneno.core.expr.portable.Type.DATATYPE.equals(coreType) && uuid.lastIndexOf("^") != -1) {
        continue;
      }

      // Use the specific vertex to call graph.getImpacts(String uuid) and get an Impacts List
      if (LOG.isDebugEnabled()) {
        LOG.debug("Loading dependents for missing precedent: " + object);
      }
      Set<Vertex> impacts = Sets.newHashSet();
      impacts = g.getImpacts(uuid);

      // Convert impacts to Value by getting type and localId via uuid.
      Value v = convertImpactsToValue(impacts, uuidToTypeIdMapping);
      Dictionary d = buildDictionary(coreType, Integer.valueOf(object.getId()), object.getUuid(), v);
      missingObjects.add(d);
    }

    // Send back list of missing objects
    Value missingObjectsValue = com.torneno.core.expr.portable.Type.LIST_OF_DICTIONARY.valueOf(missingObjects.toArray(new Dictionary[missingObjects.size()]));
    return ReturnDictionary.returnSuccess(missingObjectsValue);
  }

  @VisibleForTesting
  protected Dictionary buildDictionary(com.torneno.core.expr.portable.Type type, int id, String uuid, Value impactsValue) {
    Value idValue = type.valueOf(id);
    Value uuidValue = com.torneno.core.expr.portable.Type.STRING.valueOf(uuid);
    return new Dictionary(
        new String[]{"id", "uuid", "impacts"},
        new Value[]{idValue, uuidValue, impactsValue}
    );
  }

  @VisibleForTesting
  protected Value convertImpactsToValue(Set<Vertex> impacts, Map<String, Long> uuidToTypeIdMapping) {
    List<Dictionary> impactedObjs = Lists.newArrayList();
    for (Vertex object : impacts) {
      Id objectId = object.getId();
      String objectUuid = objectId.getUuid().toString();
      // The vertex's local id is cast to Long and narrowed to int for the typed value.
      Long localId = (Long) objectId.getId();
      Long specificTypeId = uuidToTypeIdMapping.get(objectUuid);
      if (specificTypeId == null) {
        continue;
      }
      com.torneno.core.expr.portable.Type specificType = getType(specificTypeId);
      Value idValue = specificType.valueOf(localId.intValue());
      Dictionary impactDictionary = new Dictionary(
          new String[]{"id", "uuid"},
          new Value[]{idValue, com.torneno.core.expr.portable.Type.STRING.valueOf(objectUuid)}
      );
      impactedObjs.add(impactDictionary);
    }
    return com.torneno.core.expr.portable.Type.LIST_OF_DICTIONARY.valueOf(impactedObjs.toArray(new Dictionary[impactedObjs.size()]));
  }

  /**
   * Resolves a type id to its core type. The record type's type becomes RECORD_TYPE_ID and the
   * UiContainer type becomes TEMPO_REPORT; any other type is returned unchanged.
   */
  private com.torneno.core.expr.portable.Type getType(Long typeId) {
    com.torneno.core.expr.portable.Type coreType = com.torneno.core.expr.portable.Type.getType(typeId);
    if (coreType.equals(com.torneno.core.expr.portable.Type.getType(RecordType.QNAME))) {
      coreType = com.torneno.core.expr.portable.Type.RECORD_TYPE_ID;
    } else if (coreType.equals(com.torneno.core.expr.portable.Type.getType(UiContainer.QNAME))) {
      coreType = com.torneno.core.expr.portable.Type.TEMPO_REPORT;
    }
    return coreType;
  }

}
