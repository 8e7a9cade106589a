/*
 * Builds three parallel string-list constants from a list of field facades: display names,
 * sanitized field names and type texts, one entry per facade in the same order. Each constant is
 * saved under the context's rules folder through the unique-name helper. The created constants are
 * kept in fields so that revert can delete them. If any creation fails, the ones already stored
 * are deleted and the exception is rethrown.
 */
package com.torneno.object.quickapps.record;

import com.torneno.core.expr.portable.Type;
import com.torneno.object.quickapps.QuickAppContext;
import com.torneno.object.quickapps.backend.QuickAppFieldFacade;
import com.torneno.object.quickapps.operations.QuickAppUniqueNameUtils;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Creates the record field list constants that will be used to compare data between different versions of a Record Type.
 * The order of all three lists is the same - the element in one index corresponds to the elements in other lists at the same index
 * Display names are the display names, fieldNames are the sanitized field names, and types are the actual types as a String
 */
public class RecordFieldListConstantCreationStep {
  private static final Logger LOG = Logger.getLogger(RecordFieldListConstantCreationStep.class);

  /**
   * Each root is appended to the context prefix, so a prefix of "ABC" gives the constant name
   * "ABC_FIELD_DISPLAY_NAMES".
   */
  public static final String DISPLAY_NAMES_ROOT = "_FIELD_DISPLAY_NAMES";
  protected static final String DISPLAY_NAMES_DESC = "Display names of all the CDT fields we want to check for changes. Parallel to the FIELD_NAMES and FIELD_TYPES constants.";
  public static final String FIELD_NAMES_ROOT = "_FIELD_NAMES";
  protected static final String FIELD_NAMES_DESC = "Names of all the CDT fields we want to check for changes. Parallel to the FIELD_DISPLAY_NAMES and FIELD_TYPES constants.";
  public static final String FIELD_TYPES_ROOT = "_FIELD_TYPES";
  protected static final String FIELD_TYPES_DESC = "Types of all the CDT fields we want to check for changes. Parallel to the FIELD_DISPLAY_NAMES and FIELD_NAMES constants.";

  /**
   * These stay null until their constant is created, and revert skips a null field. They keep
   * their values after the method returns, so a later revert deletes whatever the latest call
   * stored.
   */
  private Constant displayNamesConstant;
  private Constant fieldNamesConstant;
  private Constant fieldTypesConstant;
  private ContentService contentService;

  public RecordFieldListConstantCreationStep(ContentService contentService) {
    this.contentService = contentService;
  }

  /**
   * Generates the constants
   */
  public RecordFieldListConstants generateRecordFieldListConstants(List<QuickAppFieldFacade> facadeList, QuickAppContext context)
      throws AppianException {
    // An empty facade list still creates all three constants, each holding an empty list.
    int size = facadeList.size();
    String[] displayNames = new String[size];
    String[] fieldNames = new String[size];
    String[] types = new String[size];

    // A single index fills all three arrays, so position i in every constant describes the same
    // facade.
    for (int i = 0; i < size; i++) {
      QuickAppFieldFacade facade = facadeList.get(i);
      displayNames[i] = facade.getDisplayName();
      fieldNames[i] = facade.getSanitizedFieldName();
      types[i] = facade.getType().getText();
    }

    // Constants are created one at a time, and each field is assigned only after its create call
    // returns.
    try {
      this.displayNamesConstant =
        createRecordFieldConstant(context.getPrefix() + DISPLAY_NAMES_ROOT, DISPLAY_NAMES_DESC, displayNames, context);
      this.fieldNamesConstant =
        createRecordFieldConstant(context.getPrefix() + FIELD_NAMES_ROOT, FIELD_NAMES_DESC, fieldNames, context);
      this.fieldTypesConstant =
        createRecordFieldConstant(context.getPrefix() + FIELD_TYPES_ROOT, FIELD_TYPES_DESC, types, context);
      return new RecordFieldListConstants(this.displayNamesConstant, this.fieldNamesConstant, this.fieldTypesConstant);
    } catch (Exception e) {
      LOG.error("Error creating record field lists", e);
      // Only constants assigned before the failure are deleted. The failed call leaves its field
      // at its previous value.
      revert();
      throw e;
    }
  }

  /**
   * Reverts the creation of all the record field list constants
   */
  public void revert() {
    // Deletion runs in the reverse order of creation.
    revertConstant(fieldTypesConstant);
    revertConstant(fieldNamesConstant);
    revertConstant(displayNamesConstant);
  }

  private void revertConstant(Constant constant) {
    if (constant != null) {
      // Delete failures are logged and swallowed, so the remaining constants are still attempted
      // and the original exception from generation is the one that propagates.
      try {
        contentService.delete(constant.getId(), false);
      } catch (InvalidContentException | HasChildrenException | PrivilegeException e) {
        LOG.error("Failed to revert record field constant", e);
      }
    }
  }

  /**
   * Creates a record field list constant
   */
  private Constant createRecordFieldConstant(String name, String desc, String[] value, QuickAppContext context) {
    Constant constant = new Constant();
    constant.setName(name);
    constant.setDescription(desc);
    // The value is typed as a list of strings, whatever the source arrays hold.
    constant.setTypedValue(new TypedValue(AppianTypeLong.LIST_OF_STRING, value));
    constant.setParent(context.getRulesFolderId());
    // The constant is saved through the unique-name helper, and the stored object it returns is
    // cast back to Constant for the caller.
    return (Constant) QuickAppUniqueNameUtils.createUniquelyNamedContentObject(contentService, constant, Type.CONTENT_CONSTANT);
  }
}
