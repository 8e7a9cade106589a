package com.torneno.object.type.constant;

import com.torneno.suiteapi.type.TypedValue;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Validates Timestamp constants.
 * Accepts a Java util Date and converts it to an sql timestamp.
 */
public class TimestampScalarValidator extends PrimitiveScalarValidator {
  public TimestampScalarValidator() {
    super(Date.class);
  }

  @Override
  public TypedValue getTypedValue(Long type, Object value) {
    // The cast holds because validate has already checked for a Date. Milliseconds carry over, so
    // a Date at 1500 ms becomes a Timestamp at 1500 ms.
    Date date = (Date)value;
    value = new Timestamp(date.getTime());
    return new TypedValue(type, value);
  }
}
