/*
 * Creates three list-of-string constants from the context's field facades, with one array entry
 * per field in facade order, and exposes their names as template values. invoke fills the three
 * arrays in a single pass, keeps each created constant in a field, registers all three uuids with
 * the application, and returns a context carrying the names. revert reads those same fields, so it
 * only removes constants that were actually created.
 */
package com.torneno.object.quickapps.operations.shared;

import com.torneno.ix.Type;
import com.torneno.object.quickapps.QuickAppDeleter;
import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.TemplateKeys;
import com.torneno.object.quickapps.backend.QuickAppFieldFacade;
import com.torneno.object.quickapps.cdt.CdtContext;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.object.quickapps.operations.QuickAppUniqueNameUtils;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Creates three parallel list-of-string constants describing the quick app's fields,
 * and passes their names on as template values:
 *
 * prefix + "_FIELD_DISPLAY_NAMES" - A string array of all the fields' display names.
 * prefix + "_FIELD_NAMES" - A string array of all the fields' names. Parallel to the FIELD_DISPLAY_NAMES constant in terms of array indices.
 * prefix + "_FIELD_TYPES" - A string array of all the fields' types, using the text of each field's QuickAppFieldType. Parallel to the FIELD_NAMES constant in terms of array indices.
 */
public class CreateRecordFieldListConstantOperation implements Operation {

  private static final Logger LOG = Logger.getLogger(CreateRecordFieldListConstantOperation.class);

  public final static String DISPLAY_NAMES_ROOT = "_FIELD_DISPLAY_NAMES";
  protected final static String DISPLAY_NAMES_DESC = "Display names of all the CDT fields "
      + "we want to check for changes. Parallel to the FIELD_NAMES and FIELD_TYPES constants.";

  public final static String FIELD_NAMES_ROOT = "_FIELD_NAMES";
  protected final static String FIELD_NAMES_DESC = "Names of all the CDT fields "
      + "we want to check for changes. Parallel to the FIELD_DISPLAY_NAMES and FIELD_TYPES constants.";

  public final static String FIELD_TYPES_ROOT = "_FIELD_TYPES";
  protected final static String FIELD_TYPES_DESC = "Types of all the CDT fields "
      + "we want to check for changes. Parallel to the FIELD_DISPLAY_NAMES and FIELD_NAMES constants.";

  /**
   * Set one at a time during invoke. A failure after the first creation leaves the later fields
   * null, and revert filters those out.
   */
  private Constant displayNamesConstant;
  private Constant fieldNamesConstant;
  private Constant fieldTypesConstant;
  private final ContentService contentService;
  private final QuickAppDeleter quickAppDeleter;
  /**
   * Context passed to the latest invoke; revert returns it.
   */
  private OperationContext previousOperationContext;

  public CreateRecordFieldListConstantOperation(QuickAppServices services) {
    this.contentService = services.getContentService();
    this.quickAppDeleter = services.getQuickAppDeleter();
  }

  @Override
  public String getName() {
    return "create record field list constants";
  }

  @Override
  public OperationContext invoke(OperationContext operationContext) throws Exception {
    // Recorded before the try block so that revert, if the catch calls it, can return it.
    this.previousOperationContext = operationContext;
    try {
      CdtContext cdtContext = CdtContextFacade.build(operationContext);
      List<QuickAppFieldFacade> facadeList = operationContext.getFacadeList();
      int size = facadeList.size();

      String[] displayNames = new String[size];
      String[] fieldNames = new String[size];
      String[] types = new String[size];
      // Index i of each array comes from facade i, which keeps the three constants parallel. For
      // example, a first facade with display name Due Date fills displayNames[0], fieldNames[0]
      // and types[0].
      for(int i = 0; i < size; i++) {
        QuickAppFieldFacade facade = facadeList.get(i);
        displayNames[i] = facade.getDisplayName();
        fieldNames[i] = facade.getSanitizedFieldName();
        types[i] = facade.getType().getText();
      }

      // Each name is the CDT prefix plus a fixed root; for example, prefix CM gives
      // CM_FIELD_DISPLAY_NAMES.
      this.displayNamesConstant = createRecordFieldConstant(cdtContext.getPrefix() + DISPLAY_NAMES_ROOT, DISPLAY_NAMES_DESC, displayNames, operationContext);
      this.fieldNamesConstant = createRecordFieldConstant(cdtContext.getPrefix() + FIELD_NAMES_ROOT, FIELD_NAMES_DESC, fieldNames, operationContext);
      this.fieldTypesConstant = createRecordFieldConstant(cdtContext.getPrefix() + FIELD_TYPES_ROOT, FIELD_TYPES_DESC, types, operationContext);
      Application application = operationContext.getApplication();
      // The constants are registered only after all three exist, together in one call.
      application.addObjectsByType(Type.CONTENT, new String[]{displayNamesConstant.getUuid(), fieldNamesConstant.getUuid(), fieldTypesConstant.getUuid()});

      // The template values carry the names of the objects returned by the creation call.
      return OperationContext.builder(operationContext)
          .application(application)
          .templateValue(TemplateKeys.GenericKey.CONSTANT_FIELD_DISPLAY_NAME_LIST_NAME, this.displayNamesConstant.getName())
          .templateValue(TemplateKeys.GenericKey.CONSTANT_FIELD_NAME_LIST_NAME, this.fieldNamesConstant.getName())
          .templateValue(TemplateKeys.GenericKey.CONSTANT_FIELD_TYPE_LIST_NAME, this.fieldTypesConstant.getName())
          .build();
    } catch (AppianException e) {
      // Only AppianException triggers cleanup here; other exceptions propagate without a revert.
      revert(operationContext);
      throw e;
    }
  }


  @Override
  public OperationContext revert(OperationContext operationContext) throws Exception {
    // Collects the uuids of whichever constants were created and skips the nulls. When none were
    // created, an empty array is still passed to the application and to the deleter.
    String[] uuids = Arrays.stream(new Constant[]{this.fieldTypesConstant,
        this.fieldNamesConstant,
        this.displayNamesConstant})
        .filter(constant -> constant != null)
        .map(Content::getUuid)
        .toArray(String[]::new);
    operationContext.getApplication().removeObjectsByType(Type.CONTENT, uuids);
    Set<String> uuidSet = Sets.newHashSet(Arrays.asList(uuids));
    quickAppDeleter.deleteContent(uuidSet);
    return this.previousOperationContext;
  }

  /**
   * Wraps the array as a LIST_OF_STRING typed value placed in the rules folder. It returns the
   * object produced by QuickAppUniqueNameUtils, and the caller uses that object's uuid and name.
   */
  private Constant createRecordFieldConstant(String name, String desc, String[] value, OperationContext context){
    Constant constant = new Constant();
    constant.setName(name);
    constant.setDescription(desc);
    constant.setTypedValue(new TypedValue(AppianTypeLong.LIST_OF_STRING, value));
    constant.setParent(context.getRulesFolderId());
    constant.setSecurity(14);
    return (Constant) QuickAppUniqueNameUtils.createUniquelyNamedContentObject(this.contentService, constant,
        com.torneno.core.expr.portable.Type.CONTENT_CONSTANT);
  }
}
