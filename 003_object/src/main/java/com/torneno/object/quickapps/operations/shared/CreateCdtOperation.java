/*
 * Creates the datatypes a quick app needs: one lookup datatype for each lookup-type field, then a
 * change datatype, then a main datatype built from all fields and a map from field name to a
 * datatype id. invoke and revert share state through instance fields, so revert undoes the most
 * recent invoke on the same instance. invoke records each datatype in the datatypes field as soon
 * as it exists, registers their qualified names with the application, and returns a new context
 * carrying the CDT data, rule contexts and template values. On an AppianException invoke calls
 * revert, which deletes the recorded datatypes by id, unregisters the names and returns the
 * context invoke was given.
 */
package com.torneno.object.quickapps.operations.shared;

import com.torneno.ix.Type;
import com.torneno.object.quickapps.QuickAppDeleter;
import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.TemplateKeys;
import com.torneno.object.quickapps.backend.QuickAppFieldConfig;
import com.torneno.object.quickapps.backend.QuickAppFieldFacade;
import com.torneno.object.quickapps.backend.QuickAppFieldType;
import com.torneno.object.quickapps.cdt.CdtBuilderFactory;
import com.torneno.object.quickapps.cdt.CdtContext;
import com.torneno.object.quickapps.cdt.CdtData;
import com.torneno.object.quickapps.cdt.CdtHelper;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.record.data.RecordService;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.applications.InvalidApplicationException;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.InvalidOperationException;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.config.xsd.XsdPreviewAndImporter;
import com.torneno.type.config.xsd.XsdPreviewAndImporterProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

public class CreateCdtOperation implements Operation {

  private final CdtBuilderFactory builderFactory;
  private final ExtendedTypeService ts;
  private final RecordTypeService rts;
  private final RecordService rs;
  private final QuickAppDeleter quickAppDeleter;
  private final ServiceContextProvider scp;
  /**
   * Extra list capacity for the change and main datatypes, which are added after the field loop;
   * with 3 fields each list starts with capacity 5.
   */
  private static final int COUNT_FOR_MAIN_AND_CHANGE_CDT = 2;
  @VisibleForTesting
  protected Datatype[] datatypes;
  private List<QName> generatedQNames;
  /**
   * Returned by revert, so the pipeline goes back to the context this operation received.
   */
  private OperationContext previousOperationContext;

  public CreateCdtOperation(final QuickAppServices services) {
    this.ts = services.getTypeService();
    this.rs = services.getRecordService();
    this.rts = services.getRecordTypeService();
    this.builderFactory = services.getCdtBuilderFactory();
    this.quickAppDeleter = services.getQuickAppDeleter();
    this.scp = services.getServiceContextProvider();
  }

  @Override
  public String getName() {
    return "create datatype operation";
  }

  @Override
  public OperationContext invoke(final OperationContext operationContext) throws AppianException {
    // Saved before anything can fail, so revert returns the right context even when the failure is
    // in the first step.
    previousOperationContext = operationContext;
    try {
      CdtContext cdtContext = CdtContextFacade.build(operationContext);
      CdtHelper cdtHelper = new CdtHelper(cdtContext, builderFactory, ts);
      // Linked map keeps field order; its values are datatype ids that createMainDatatype uses for
      // lookup and record fields.
      Map<String, Long> fieldNameToLookupDatatypeIdMap = Maps.newLinkedHashMap();
      List<QuickAppFieldFacade> fieldFacades = operationContext.getFacadeList();
      List<CdtData> cdtDataList = Lists.newArrayListWithCapacity(fieldFacades.size() + COUNT_FOR_MAIN_AND_CHANGE_CDT);
      List<CdtAndLookupRuleContext> cdtAndLookupRuleContextList =
          Lists.newArrayListWithCapacity(fieldFacades.size() + COUNT_FOR_MAIN_AND_CHANGE_CDT);

      XsdPreviewAndImporterProvider provider = new XsdPreviewAndImporterProvider(this.ts, this.scp);
      XsdPreviewAndImporter previewAndImporter = provider.get();

      // Datatypes are created through a type service bound to the administrator service context,
      // not the caller's.
      ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
      final TypeService adminTypeService = ServiceLocator.getTypeService(adminSc);

      for (QuickAppFieldFacade fieldFacade : fieldFacades) {
        QuickAppFieldType type = fieldFacade.getType();
        if (type.isLookupType()) {
          CdtData lookupCdtData = cdtHelper.createLookupDatatype(fieldFacade, adminTypeService, previewAndImporter);
          // Keyed by sanitized field name, so a later field whose name sanitizes to the same value
          // replaces the earlier entry.
          fieldNameToLookupDatatypeIdMap.put(fieldFacade.getSanitizedFieldName(), lookupCdtData.getDatatype().getId());
          cdtDataList.add(lookupCdtData);
          // The array is rebuilt after each lookup datatype so that a failure on a later field
          // still lets revert delete those already made.
          datatypes = cdtDataList.stream().map(CdtData::getDatatype).toArray(Datatype[]::new);
          cdtAndLookupRuleContextList.add(CdtAndLookupRuleContext.builder(fieldFacade)
              .cdtData(lookupCdtData)
              .build());
        } else if (QuickAppFieldType.RECORD.equals(type)) {
          // Record fields create no datatype: the first config's data is read as the record type
          // UUID.
          final String rtUuid = ((QuickAppFieldConfig) fieldFacade.getConfigs().get(0)).getData();
          final RecordTypeWithDefaultFilters rt = (RecordTypeWithDefaultFilters) rts.get(
              rtUuid, RecordTypeDao.View.WithDefaultFilters);
          // For this field the main datatype gets the identifier field type of the record's data
          // accessor instead of a lookup datatype id.
          final Long instanceIdTypeId = rs.getDataAccessor(rt).getIdentifierFieldTypeId();
          fieldNameToLookupDatatypeIdMap.put(fieldFacade.getSanitizedFieldName(), instanceIdTypeId);
        }
      }
      List<Datatype> generatedCdtTypes = cdtDataList.stream().map(CdtData::getDatatype).collect(Collectors.toList());

      // Created after every lookup datatype and before the main one; it goes into datatypes at
      // once, so a failure while building the main datatype still deletes it.
      CdtData changeCdtData = cdtHelper.createChangeDatatype(adminTypeService, previewAndImporter);
      generatedCdtTypes.add(changeCdtData.getDatatype());
      datatypes = generatedCdtTypes.toArray(new Datatype[generatedCdtTypes.size()]);
      cdtDataList.add(changeCdtData);
      // The change and main contexts are built with a null facade because they belong to no single
      // field.
      cdtAndLookupRuleContextList.add(CdtAndLookupRuleContext.builder((QuickAppFieldFacade) null)
          .cdtData(changeCdtData)
          .build());

      // Needs the complete field-name-to-id map, which is why it runs after the loop.
      CdtData mainCdtData = cdtHelper.createMainDatatype(
          fieldFacades, fieldNameToLookupDatatypeIdMap, adminTypeService, previewAndImporter);
      generatedCdtTypes.add(mainCdtData.getDatatype());
      cdtDataList.add(mainCdtData);
      cdtAndLookupRuleContextList.add(CdtAndLookupRuleContext.builder((QuickAppFieldFacade) null)
          .cdtData(mainCdtData)
          .build());

      // Revert deletes what is recorded in this field, which is updated as each datatype is created.
      datatypes = generatedCdtTypes.toArray(new Datatype[generatedCdtTypes.size()]);
      // Each datatype is identified in the application by a QName of its namespace and name.
      generatedQNames = Lists.newArrayListWithCapacity(datatypes.length);
      for (Datatype dt : datatypes) {
        generatedQNames.add(new QName(dt.getNamespace(), dt.getName()));
      }
      // Registration happens only after all datatypes exist; if invoke fails earlier,
      // generatedQNames is still null on a first run and revert skips the removal.
      operationContext.getApplication().addObjectsByType(Type.DATATYPE, generatedQNames.toArray(new
          QName[generatedQNames.size()]));

      // Later operations read the main and change CDT data and their names from this context,
      // along with the namespace.
      return OperationContext.builder(operationContext)
          .cdtAndLookupRuleList(cdtAndLookupRuleContextList)
          .mainCdtData(mainCdtData)
          .changeCdtData(changeCdtData)
          .templateValue(TemplateKeys.GenericKey.CDT_NAMESPACE, cdtContext.getNamespace())
          .templateValue(TemplateKeys.GenericKey.MAIN_CDT_NAME, mainCdtData.getDatatype().getName())
          .templateValue(TemplateKeys.GenericKey.CHANGE_CDT_NAME, changeCdtData.getDatatype().getName())
          .build();
    } catch (AppianException e) {
      // Only AppianException triggers revert here; other exceptions propagate without cleanup.
      revert(operationContext);
      throw e;
    }
  }

  @Override
  public OperationContext revert(final OperationContext operationContext) throws InvalidApplicationException,
      InvalidOperationException {
    // Nothing was created, so a copy of the given context is returned without deleting anything.
    if (datatypes == null || datatypes.length == 0) {
      return OperationContext.builder(operationContext).build();
    }

    Long[] ids = Arrays.stream(datatypes)
        .map(n -> n.getId())
        .toArray(Long[]::new);

    // Deletes by id every datatype recorded so far, whichever step failed.
    quickAppDeleter.deleteDatatypesByIds(ids);

    // Null when invoke failed before registering names with the application.
    if (generatedQNames != null) {
      operationContext.getApplication().removeObjectsByType(Type.DATATYPE, generatedQNames.toArray(new
          QName[generatedQNames.size()]));
    }
    // Returns the context invoke received rather than a copy of the argument.
    return previousOperationContext;
  }
}
