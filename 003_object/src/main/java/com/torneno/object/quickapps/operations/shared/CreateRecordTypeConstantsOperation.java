/*
 * Creates a constant holding the record type behind each RECORD field of the quick app and records
 * the constant's uuid on that field's facade. invoke collects the uuids in constantUuids and
 * registers them with the application. revert unregisters and deletes them and clears the uuid on
 * every facade. Both methods return a rebuilt copy of the incoming context.
 */
package com.torneno.object.quickapps.operations.shared;

import com.torneno.core.expr.portable.Type;
import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.backend.QuickAppFieldConfig;
import com.torneno.object.quickapps.backend.QuickAppFieldFacade;
import com.torneno.object.quickapps.backend.QuickAppFieldType;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.object.quickapps.operations.QuickAppUniqueNameUtils;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeManager;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

/**
 * iterate over fields, for each RECORD, create a Constant
 * containing a RecordTypeRef to the underlying record type
 * of the original record
 *
 */
public class CreateRecordTypeConstantsOperation implements Operation {

  private final static RecordTypeManager RTM = RecordTypeManager.getInstance();
  private final static String RECORD_TYPE_SUFFIX = "_RECORD_TYPE";
  private final QuickAppServices services;

  /**
   * Initialized once per instance and only appended to by invoke, so revert deletes every constant
   * this instance has created.
   */
  private List<String> constantUuids = new ArrayList<>();

  public CreateRecordTypeConstantsOperation(QuickAppServices services) {
    this.services = services;
  }

  @Override
  public String getName() {
    return "create record type constants";
  }

  @Override
  public OperationContext invoke(OperationContext operationContext) throws Exception {
    // Each name starts with the quick app prefix plus an underscore. For example, prefix CM and
    // sanitized field name owner give CM_OWNER_RECORD_TYPE.
    String appPrefix = operationContext.getQuickApp().getPrefix() + "_";
    Long parentFolderId = operationContext.getRulesFolderId();
    ContentService cs = this.services.getContentService();

    for (QuickAppFieldFacade facade : operationContext.getFacadeList()) {
      if (facade.getType() == QuickAppFieldType.RECORD) {
        // A RECORD field's single config holds the record type uuid. Iterables.getOnlyElement
        // throws if the field has no configs or more than one.
        String recordTypeUuid = ((QuickAppFieldConfig) Iterables.getOnlyElement(facade.getConfigs())).getData();
        RecordType recordType = (RecordType) RTM.getRecordTypeFromUuid(recordTypeUuid, RecordTypeDao.View.Template);

        TypedValue recordTypeTv = RTM.getTypedValueFromRecordType(recordType);

        Constant constant = new Constant();
        constant.setName(appPrefix + facade.getSanitizedFieldName().toUpperCase() + RECORD_TYPE_SUFFIX);
        constant.setDescription(recordType.getName() + " record type");
        constant.setParent(parentFolderId);
        constant.setTypedValue(recordTypeTv);
        constant.setSecurity(14);

        String constantUuid = QuickAppUniqueNameUtils.createUniquelyNamedContentObject(cs, constant, Type.CONTENT_CONSTANT)
            .getUuid();
        this.constantUuids.add(constantUuid);

        // Store the uuid of the Constant we just created on the field facade.
        facade.setRecordTypeConstantUuid(constantUuid);
      }
    }

    // Skipped when no field is of type RECORD.
    if (!this.constantUuids.isEmpty()) {
      operationContext.getApplication().addObjectsByType(
          com.torneno.ix.Type.CONTENT,
          this.constantUuids.toArray(new String[this.constantUuids.size()]));
    }

    return OperationContext.builder(operationContext)
        .build();
  }

  @Override
  public OperationContext revert(OperationContext operationContext) throws Exception {
    if (!this.constantUuids.isEmpty()) {
      String[] constantUuidsArray = this.constantUuids.toArray(new String[this.constantUuids.size()]);
      operationContext.getApplication()
          .removeObjectsByType(com.torneno.ix.Type.CONTENT, constantUuidsArray);

      ContentService cs = this.services.getContentService();
      // The uuids are first converted to content ids, which delete takes.
      cs.delete(cs.getIdsByUuid(constantUuidsArray), false);

      // Clears the uuid on all facades, not only on RECORD ones, so no facade keeps the uuid of a
      // deleted constant.
      operationContext.getFacadeList().forEach(facade -> facade.setRecordTypeConstantUuid(null));
    }

    return OperationContext.builder(operationContext)
        .build();
  }
}
