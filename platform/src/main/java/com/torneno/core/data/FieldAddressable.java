package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

/**
 * A value whose fields are read by name: a dictionary, a map or a record.
 */
public interface FieldAddressable {
  Value getValue(String key);

  String[] getKeys();

  Value[] getValues();
}
