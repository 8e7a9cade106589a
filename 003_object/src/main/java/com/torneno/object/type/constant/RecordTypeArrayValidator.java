package com.torneno.object.type.constant;

import com.torneno.common.xml.JaxbConversionException;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordType;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Validation of Record Type constant lists.
 *  Null ids, record types without permission and record types that do not exist
 *  become null entries in the resulting list.
 */
public class RecordTypeArrayValidator extends PrimitiveArrayValidator {

  public RecordTypeArrayValidator() {
    super(Long[].class);
  }

  /**
   * A null list is typed as a list of record types, not as a list of the record type id type
   * passed in.
   */
  @Override
  public TypedValue getNullTypedValue(Long type) {
    return super.getNullTypedValue(RecordTypeScalarValidator.RECORD_TYPE_TYPE);
  }


  @Override
  public TypedValue getTypedValue(Long type, Object value) {
    // an empty TypedValue[] is accepted as an empty list
    Long[] recordTypeIds = value instanceof Long[] ? (Long[]) value : new Long[0];
    int size = recordTypeIds.length;
    RecordType[] recordTypes = new RecordType[size];

    for (int i = 0; i < size; i++) {
      Long recordTypeId = recordTypeIds[i];
      // Null ids stay null at the same position, so the result has the same length and order as
      // the input.
      if (isNullValue(recordTypeId)){
        recordTypes[i] = null;
        continue;
      }
      try {
        recordTypes[i] = RecordTypeScalarValidator.RTM.getRecordTypeFromId(recordTypeId);
      } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
        // Record types that cannot be read also become null entries instead of failing the whole
        // list.
        recordTypes[i] = null;
      }
    }

    try {
      return RecordTypeScalarValidator.RTM.getTypedValueFromRecordTypeList(recordTypes);
    } catch (JaxbConversionException e) {
      // If conversion fails, the raw value is kept under the record type list type. That value may
      // be the empty TypedValue[].
      return new TypedValue(RecordTypeScalarValidator.RTM.getRecordTypeListId(), value);
    }
  }
}
