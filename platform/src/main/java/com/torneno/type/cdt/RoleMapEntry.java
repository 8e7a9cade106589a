/*
 * A single role map entry. Its userOrGroup field holds a TypedValue whose type id tells a group
 * from a user, written by setUserOrGroup and read back by getUserOrGroup with the same rule.
 */
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.GroupRefImpl;
import com.torneno.type.refs.UserOrGroup;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefImpl;

import javax.xml.namespace.QName;

/**
 * The CDT of one role map entry: a role name, a user (by username) or a group (by id), and whether
 * the entry is inherited.
 */
public class RoleMapEntry extends CdtBean {
  public static final QName QNAME = qname("RoleMapEntry");
  /**
   * Package-private so RoleMapDefinition can declare its entries list with listOf.
   */
  static final Type<Record> TYPE = register(631, QNAME, "roleName", Type.STRING, "userOrGroup", Type.VARIANT,
    "inherited", Type.BOOLEAN);

  public RoleMapEntry(TypeService ts) {
    super(TYPE, (Object[]) null);
  }

  /**
   * RoleMapDefinition.getEntries uses this to wrap each stored element array.
   */
  RoleMapEntry(Object[] fields) {
    super(TYPE, fields);
  }

  public String getRoleName() {
    return getString("roleName");
  }

  public void setRoleName(String roleName) {
    set("roleName", roleName);
  }

  /**
   * An unset field gives null. A GROUP-typed value becomes a group ref through toLong, and any
   * other type is read as a username string.
   */
  public UserOrGroup getUserOrGroup() {
    TypedValue tv = (TypedValue) get("userOrGroup");
    if (tv == null) {
      return null;
    }
    return Type.GROUP.getTypeId().equals(tv.getInstanceType()) ? new UserOrGroup(new GroupRefImpl(toLong(tv)))
      : new UserOrGroup(new UserRefImpl((String) tv.getValue(), null));
  }

  /**
   * userOrGroup must not be null. A GroupRef is stored under the GROUP type id with its id; any
   * other value is cast to UserRef and stored under the USERNAME type id with its username.
   */
  public void setUserOrGroup(UserOrGroup userOrGroup) {
    Object v = userOrGroup.getValue();
    set("userOrGroup", v instanceof GroupRef ? new TypedValue(Type.GROUP.getTypeId(), ((GroupRef) v).getId())
      : new TypedValue(Type.USERNAME.getTypeId(), ((UserRef) v).getUsername()));
  }

  public boolean isInherited() {
    return Boolean.TRUE.equals(getBoolean("inherited"));
  }

  public void setInherited(boolean inherited) {
    setBoolean("inherited", inherited);
  }
}
