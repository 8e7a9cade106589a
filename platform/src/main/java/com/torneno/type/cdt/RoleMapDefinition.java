/*
 * A role map record made of a list of RoleMapEntry beans, an inherit flag and the role all other
 * users get. It starts empty or from a TypedValue. Entries are changed by reading the list,
 * editing it and writing it back with setEntries.
 */
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The CDT of an object's role map: its entries, whether it inherits its parent's, and the role of
 * all other users.
 */
public class RoleMapDefinition extends CdtBean {
  public static final QName QNAME = qname("RoleMapDefinition");
  private static final Type<Record> TYPE = register(632, QNAME, "entries", RoleMapEntry.TYPE.listOf(),
    "inherit", Type.BOOLEAN, "defaultForAllUsers", Type.STRING);

  public RoleMapDefinition(TypeService ts) {
    super(TYPE, (Object[]) null);
  }

  public RoleMapDefinition(TypedValue tv, TypeService ts) {
    super(TYPE, tv);
  }

  public List<RoleMapEntry> getEntries() {
    // Each stored element is cast to Object[] and wrapped in a RoleMapEntry.
    List<RoleMapEntry> entries = getList("entries", o -> new RoleMapEntry((Object[]) o));
    // Absent entries give a fresh ArrayList that is not stored in the record, so additions to it
    // take effect only after setEntries.
    return entries == null ? new ArrayList<>() : entries;
  }

  public void setEntries(List<RoleMapEntry> entries) {
    setBeans("entries", entries);
  }

  /**
   * An unset flag reads as false.
   */
  public boolean isInherit() {
    return Boolean.TRUE.equals(getBoolean("inherit"));
  }

  public void setInherit(Boolean inherit) {
    setBoolean("inherit", inherit);
  }

  public String getDefaultForAllUsers() {
    return getString("defaultForAllUsers");
  }

  public void setDefaultForAllUsers(String defaultForAllUsers) {
    set("defaultForAllUsers", defaultForAllUsers);
  }
}
