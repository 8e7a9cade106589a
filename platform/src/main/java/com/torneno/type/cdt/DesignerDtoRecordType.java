package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * The CDT of a record type as the designer saves it, with its security as a map from role to
 * users and groups.
 */
public class DesignerDtoRecordType extends CdtBean {
  public static final QName QNAME = qname("DesignerDtoRecordType");
  private static final Type<Record> TYPE = register(614, QNAME, "id", Type.INTEGER, "uuid", Type.STRING,
    "name", Type.STRING, "description", Type.STRING, "urlStub", Type.STRING,
    "roleMap", Type.VARIANT, "userFilter", DesignerDtoUserFilter.TYPE.listOf());

  public DesignerDtoRecordType(TypedValue tv, ExtendedDataTypeProvider dtp) {
    super(TYPE, tv);
  }

  public String getUuid() {
    return getString("uuid");
  }

  public String getName() {
    return getString("name");
  }

  public String getDescription() {
    return getString("description");
  }

  public String getUrlStub() {
    return getString("urlStub");
  }

  /**
   * The security, a TypedValue of a map from role name to users and groups.
   */
  public TypedValue getRoleMap() {
    TypedValue roleMap = (TypedValue) get("roleMap");
    return roleMap == null ? new TypedValue(Type.MAP.getTypeId(), null) : roleMap;
  }

  public List<DesignerDtoUserFilter> getUserFilter() {
    List<DesignerDtoUserFilter> filters = getList("userFilter", DesignerDtoUserFilter::new);
    return filters == null ? List.of() : filters;
  }
}
