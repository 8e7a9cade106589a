package com.torneno.type.util;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.AppianTypeLong;

import javax.xml.namespace.QName;

/**
 * Helpers for data types: a data type's uuid as a qualified name, and a record type's fields.
 */
public final class DatatypeUtils {
  private DatatypeUtils() {
  }

  /**
   * A data type's uuid is its qualified name in the "{namespace}name" form.
   */
  public static QName valueOf(String uuid) {
    return QName.valueOf(uuid);
  }

  /**
   * The fields of a record type, each a name and a type id, as the type engine holds them or, for
   * a type it gives no fields for, as the value model's registry does. Empty for a type that is
   * not a record.
   */
  public static NamedTypedValue[] getFields(Long typeId, TypeService typeService) {
    Datatype datatype = typeService == null ? null : typeService.getType(typeId);
    if (datatype != null && datatype.getInstanceProperties().length > 0) {
      return datatype.getInstanceProperties();
    }
    Type<?> type = Type.getType(typeId);
    String[] keys = type == null || !type.isRecordType() ? new String[0] : type.getKeys();
    NamedTypedValue[] fields = new NamedTypedValue[keys.length];
    for (int i = 0; i < keys.length; i++) {
      fields[i] = new NamedTypedValue(keys[i], type.getFieldTypes()[i].getTypeId());
    }
    return fields;
  }

  /**
   * The element type id of a list type id, or null for a type that is not a list.
   */
  public static Long getElementTypeId(Long typeId) {
    return typeId != null && typeId > AppianTypeLong.LIST_OFFSET ? typeId - AppianTypeLong.LIST_OFFSET : null;
  }
}
