package com.torneno.object.type.constant;

import com.torneno.common.xml.JaxbConversionException;
import com.torneno.core.expr.portable.Type;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeManager;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Validation of Record Type constants.
 *  Null value cases:
 *    - null or empty String
 *    - TypedValue holding a null value
 *  If the record type cannot be read, the id is kept as the value of a record type TypedValue.
 */
public class RecordTypeScalarValidator extends PrimitiveScalarValidator {

  /**
   * Shared with RecordTypeArrayValidator, which reads record types through it.
   */
  protected static final RecordTypeManager RTM = RecordTypeManager.getInstance();
  /**
   * Both the null result and the fallback result use this record type id, never the type passed
   * into validate.
   */
  protected static final Long RECORD_TYPE_TYPE = Type.getType(RecordType.QNAME).getTypeId();

  public RecordTypeScalarValidator() {
    super(Long.class);
  }

  @Override
  public TypedValue getTypedValue(Long type, Object value) {
    TypedValue typedValue = null;
    RecordType recordType;
    try {
      // The cast holds because validate has already checked for a Long. The record type is read
      // with the Template view.
      recordType = (RecordType) RTM.getRecordTypeFromId((Long) value, RecordTypeDao.View.Template);
      typedValue = RTM.getTypedValueFromRecordType(recordType);
    } catch (JaxbConversionException | InsufficientPrivilegesException | ObjectNotFoundException e) {
      // If the record type cannot be read or converted, the raw id is kept instead of failing
      // validation.
      typedValue = new TypedValue(RECORD_TYPE_TYPE, value);
    }

    return typedValue;
  }

  @Override
  protected TypedValue getNullTypedValue(Long type){
    return super.getNullTypedValue(RECORD_TYPE_TYPE);
  }

}
