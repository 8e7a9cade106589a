package com.torneno.object.quickapps.cdt;

import com.torneno.object.quickapps.backend.QuickAppFieldFacade;
import com.torneno.suiteapi.type.Datatype;

public class CdtData {

  /**
   * Where a CdtCreationResult has a non-empty list, it needs exactly one MAIN and one CHANGE
   * entry.
   */
  public enum Category {
    /** For the special CDT category of many-to-one relationships looking up their records */
    LOOKUP,
    /** For records' change CDTs, representing each change made to a record. */
    CHANGE,
    /** For the results of records in the application. Simply called 'records' for short. */
    MAIN
  }

  private final Category category;
  private final Datatype datatype;
  private final QuickAppFieldFacade fieldFacade;

  /**
   * For CDTs not tied to a field; getFieldFacade then returns null.
   */
  public CdtData(Category category, Datatype datatype) {
    this(category, datatype, null);
  }

  public CdtData(Category category, Datatype datatype, QuickAppFieldFacade fieldFacade) {
    this.category = category;
    this.datatype = datatype;
    this.fieldFacade = fieldFacade;
  }

  public Category getCategory() {
    return category;
  }

  public Datatype getDatatype() {
    return datatype;
  }

  /**
   * @return field for the CDT, or <code>null</code> if none was given
   */
  public QuickAppFieldFacade getFieldFacade() {
    return fieldFacade;
  }
}
