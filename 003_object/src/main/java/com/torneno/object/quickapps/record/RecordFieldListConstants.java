/*
 * Immutable holder for the three constants produced together by the creation step. Entries at the
 * same index across the three lists describe the same field.
 */
package com.torneno.object.quickapps.record;

import com.torneno.suiteapi.rules.Constant;

public class RecordFieldListConstants {
  private Constant displayNamesConstant;
  private Constant fieldNamesConstant;
  private Constant fieldTypesConstant;

  public RecordFieldListConstants(Constant displayNamesConstant, Constant fieldNamesConstant, Constant fieldTypesConstant) {
    this.displayNamesConstant = displayNamesConstant;
    this.fieldNamesConstant = fieldNamesConstant;
    this.fieldTypesConstant = fieldTypesConstant;
  }

  public Constant getDisplayNamesConstant() {
    return displayNamesConstant;
  }

  public Constant getFieldNamesConstant() {
    return fieldNamesConstant;
  }

  public Constant getFieldTypesConstant() {
    return fieldTypesConstant;
  }

}
