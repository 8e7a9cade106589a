/*
 * Reads and edits a quick app, built either from the designer's TypedValue or empty. Collaborators
 * are stored as TypedValues of group ids or usernames and read back into user or group refs
 * through DtoGroup.toUserOrGroup, so setCollaborators and that method must use the same type ids.
 * Fields are nested QuickAppsDtoField beans, read and written as whole lists.
 */
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.UserOrGroup;
import com.torneno.type.refs.UserRef;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * The CDT of a quick app as the designer creates, reads and updates it: its names, data source,
 * collaborators and fields. An empty uuid marks a new quick app.
 */
public class QuickAppsDtoQuickApp extends CdtBean {
  public static final QName QNAME = qname("QuickAppsDtoQuickApp");
  /**
   * The fields entry reads QuickAppsDtoField.TYPE, so that class is initialized and its type built
   * before this one.
   */
  private static final Type<Record> TYPE = register(619, QNAME, "id", Type.INTEGER, "uuid", Type.STRING,
    "name", Type.STRING, "description", Type.STRING, "recordName", Type.STRING, "recordPluralName", Type.STRING,
    "dataSource", Type.STRING, "hidden", Type.BOOLEAN, "collaborators", Type.LIST_OF_VARIANT,
    "fields", QuickAppsDtoField.TYPE.listOf());

  public QuickAppsDtoQuickApp(TypedValue tv, ExtendedDataTypeProvider dtp) {
    super(TYPE, tv);
  }

  public QuickAppsDtoQuickApp(ExtendedDataTypeProvider dtp) {
    super(TYPE, (Object[]) null);
  }

  public Long getId() {
    return getLong("id");
  }

  public void setId(Long id) {
    setLong("id", id);
  }

  public String getUuid() {
    return getString("uuid");
  }

  public void setUuid(String uuid) {
    set("uuid", uuid);
  }

  public String getName() {
    return getString("name");
  }

  public void setName(String name) {
    set("name", name);
  }

  public String getDescription() {
    return getString("description");
  }

  public void setDescription(String description) {
    set("description", description);
  }

  public String getRecordName() {
    return getString("recordName");
  }

  public void setRecordName(String recordName) {
    set("recordName", recordName);
  }

  public String getRecordPluralName() {
    return getString("recordPluralName");
  }

  public void setRecordPluralName(String recordPluralName) {
    set("recordPluralName", recordPluralName);
  }

  public String getDataSource() {
    return getString("dataSource");
  }

  /**
   * An unset flag reads as false.
   */
  public boolean isHidden() {
    return Boolean.TRUE.equals(getBoolean("hidden"));
  }

  public void setHidden(boolean hidden) {
    setBoolean("hidden", hidden);
  }

  /**
   * Each stored value goes through DtoGroup.toUserOrGroup. An absent list gives an immutable empty
   * list.
   */
  public List<UserOrGroup> getCollaborators() {
    List<UserOrGroup> collaborators = getList("collaborators", DtoGroup::toUserOrGroup);
    return collaborators == null ? List.of() : collaborators;
  }

  /**
   * A group ref becomes a TypedValue of the GROUP type id holding its id. Anything else is cast to
   * UserRef and stored under the USERNAME type id with its username, which getCollaborators reads
   * back as a user because its type is not GROUP. For example, group 7 and user "u1" are stored as
   * two TypedValues. A null list stores null.
   */
  public void setCollaborators(List<UserOrGroup> collaborators) {
    set("collaborators", collaborators == null ? null : collaborators.stream()
      .map(u -> UserOrGroup.isGroup.apply(u) ? new TypedValue(Type.GROUP.getTypeId(), ((GroupRef) u.getValue()).getId())
        : new TypedValue(Type.USERNAME.getTypeId(), ((UserRef) u.getValue()).getUsername()))
      .toArray());
  }

  public List<QuickAppsDtoField> getFields() {
    List<QuickAppsDtoField> fields = getList("fields", QuickAppsDtoField::new);
    return fields == null ? List.of() : fields;
  }

  /**
   * Writes the whole fields list from these beans.
   */
  public void setFields(List<QuickAppsDtoField> fields) {
    setBeans("fields", fields);
  }
}
